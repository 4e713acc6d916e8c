/*
 * Collects a command's reply bytes under an opcode that can be replaced later.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

/**
 * The reply to a CommandPacket: its opcode and the response bytes, appended in arrival order.
 */
class ResponsePacket {
    /**
     * No getter exposes the opcode.
     */
    private short opcode;
    private final ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    ResponsePacket(short opcode) {
        this.opcode = opcode;
    }

    void setOpcode(short opcode) {
        this.opcode = opcode;
    }

    void addResponse(byte[] response) {
        // Appends the whole array; a null array throws NullPointerException on response.length.
        responseBuffer.write(response, 0, response.length);
    }

    /**
     * @return a copy of all bytes added so far, empty when none were
     */
    byte[] getResponseBuffer() {
        return responseBuffer.toByteArray();
    }
}
