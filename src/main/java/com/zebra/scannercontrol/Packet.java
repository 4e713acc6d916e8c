/*
 * Mutable holder that the frame parser fills field by field through setters and reads back through
 * getters, with no checks of its own.
 */
package com.zebra.scannercontrol;

/**
 * One SSI frame while a reader parses it: length, opcode, source and status bytes, the data
 * bytes, and the received and computed checksums.
 */
class Packet {
    private char length;
    private char type;
    /**
     * Only set; no getter exposes it.
     */
    private char source;
    private char status;
    /**
     * Holds the 251 data bytes of a length-255 frame and the 0 the readers put after the last one.
     */
    private final char[] data = new char[256];
    /**
     * Nothing resets these fields; a reused Packet keeps the previous frame's values until each
     * setter is called again.
     */
    private int bytesReceived;
    private int checksum;
    private int computedChecksum;

    char getLength() {
        return length;
    }

    void setLength(char length) {
        this.length = length;
    }

    char getType() {
        return type;
    }

    void setType(char type) {
        this.type = type;
    }

    void setSource(char source) {
        this.source = source;
    }

    char getStatus() {
        return status;
    }

    void setStatus(char status) {
        this.status = status;
    }

    /**
     * Returns the array itself, not a copy, so the parser writes data bytes straight into it.
     */
    char[] getData() {
        return data;
    }

    int getBytesReceived() {
        return bytesReceived;
    }

    void setBytesReceived(int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    int getChecksum() {
        return checksum;
    }

    void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    int getComputedChecksum() {
        return computedChecksum;
    }

    void setComputedChecksum(int computedChecksum) {
        this.computedChecksum = computedChecksum;
    }
}
