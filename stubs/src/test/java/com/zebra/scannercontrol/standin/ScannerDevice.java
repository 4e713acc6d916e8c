// Stand-in for a barcode scanner (a device, not available here): its attribute table and the RSM
// management commands that the library sends to it, whatever the transport. The transport sides
// (Bluetooth socket, USB, GATT) hand each RSM request to handleRsm and send back what it returns.
package com.zebra.scannercontrol.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScannerDevice {
    public static final int MODEL = 533, SERIAL = 534;
    /** Largest RSM reply, so that it fits one SSI frame. */
    static final int MAX_REPLY = 240;

    /** One attribute: its type letter, property bits and value (Long for numbers, String, byte[]). */
    public static class Attribute {
        public final char type;
        public final int properties;
        public Object value;
        public Object storedValue;

        Attribute(char type, int properties, Object value) {
            this.type = type;
            this.properties = properties;
            this.value = value;
            this.storedValue = value;
        }
    }

    public final Map<Integer, Attribute> attributes = new TreeMap<>();
    /** Next hops of the tunnel: scanners reached through this one (a cradle's scanners). */
    public final List<Integer> auxiliaryHops = new ArrayList<>();
    /** The RSM requests received, in order. */
    public final List<byte[]> requests = new ArrayList<>();
    /** The firmware it is flashed with: the FLASH_RECORD requests, in order. */
    public final List<byte[]> firmware = new ArrayList<>();

    public ScannerDevice(String model, String serial) {
        putAttribute(MODEL, 'S', model);
        putAttribute(SERIAL, 'S', serial);
    }

    public void putAttribute(int id, char type, Object value) {
        attributes.put(id, new Attribute(type, 7, value));
    }

    static int width(char type) {
        return "BCFX".indexOf(type) >= 0 ? 1 : "WI".indexOf(type) >= 0 ? 2 : 4;
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    static void put16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /** Answers one RSM request ([length16][opcode][status][body]) with its reply in the same layout. */
    public synchronized byte[] handleRsm(byte[] request) {
        requests.add(request);
        int opcode = request[2] & 0xFF;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 0;
        switch (opcode) {
            case 0x01: // get all: ids from the start id on, the end marker after the last
                int count = 0;
                for (int id : attributes.keySet()) {
                    if (id >= u16(request, 4) && count++ < 100) {
                        put16(body, id);
                    }
                }
                if (count <= 100) {
                    put16(body, 0xFFFF);
                }
                break;
            case 0x02: // get; a cut string or array ends the reply, and the host asks for its rest
                boolean complete = true;
                for (int i = 4; complete && i + 1 < request.length && body.size() < MAX_REPLY - 20; i += 2) {
                    Attribute attribute = attributes.get(u16(request, i));
                    if (attribute != null) {
                        complete = writeValue(body, u16(request, i), attribute, 0);
                    }
                }
                if (complete) {
                    put16(body, 0xFFFF);
                }
                break;
            case 0x04: // get offset: the rest of a string or array from the given offset
                Attribute attribute = attributes.get(u16(request, 4));
                if (attribute == null) {
                    status = 1;
                } else if (writeValue(body, u16(request, 4), attribute, u16(request, 6))) {
                    put16(body, 0xFFFF);
                }
                break;
            case 0x05: // set
            case 0x06: // store
                setAttributes(request, opcode == 0x06);
                break;
            case 0x10: // tunnel: report next hops
                for (int hop : auxiliaryHops) {
                    body.write(hop);
                }
                break;
            case 0x20: // packet size
                put16(body, MAX_REPLY);
                break;
            case 0x64: // flash record
                firmware.add(request);
                break;
            case 0x65: // flash start: the new firmware runs
                break;
            default:
                status = 1;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        put16(reply, body.size() + 4);
        reply.write(opcode);
        reply.write(status);
        reply.writeBytes(body.toByteArray());
        return reply.toByteArray();
    }

    /** Writes one record; false when only a part of a string or array fitted. */
    private boolean writeValue(ByteArrayOutputStream out, int id, Attribute attribute, int offset) {
        put16(out, id);
        out.write(attribute.type);
        out.write(attribute.properties);
        byte[] data;
        if (attribute.type == 'S' || attribute.type == 'A') {
            data = attribute.value instanceof String ? ((String) attribute.value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : (byte[]) attribute.value;
            if (attribute.type == 'A') {
                out.write(0x42);
            }
            put16(out, data.length);
            put16(out, offset);
            int end = Math.min(data.length, offset + Math.max(1, MAX_REPLY - 12 - out.size()));
            out.write(data, offset, end - offset);
            return end == data.length;
        } else {
            long value = (Long) attribute.value;
            for (int shift = 8 * (width(attribute.type) - 1); shift >= 0; shift -= 8) {
                out.write((int) (value >> shift));
            }
        }
        return true;
    }

    /** Set and store records: id16, type, 0, then the value; strings and arrays come in chunks with their offset. */
    private void setAttributes(byte[] request, boolean store) {
        int i = 4;
        while (i + 4 < request.length) {
            int id = u16(request, i);
            char type = (char) request[i + 2];
            i += 4;
            Attribute attribute = attributes.get(id);
            Object value;
            if (type == 'S' || type == 'A') {
                if (type == 'A') {
                    i++;
                }
                int length = u16(request, i), offset = u16(request, i + 2);
                i += 4;
                int n = Math.min(length - offset, request.length - i);
                byte[] old = attribute == null || offset == 0 ? new byte[0] : attribute.value instanceof String
                        ? ((String) attribute.value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : (byte[]) attribute.value;
                byte[] data = java.util.Arrays.copyOf(old, offset + n);
                System.arraycopy(request, i, data, offset, n);
                i += n;
                if (type == 'S' && offset + n == length && i < request.length && request[i] == 0) {
                    i++;
                }
                value = type == 'S' ? new String(data, java.nio.charset.StandardCharsets.ISO_8859_1) : data;
            } else {
                long v = 0;
                for (int k = 0; k < width(type); k++) {
                    v = (v << 8) | (request[i++] & 0xFF);
                }
                value = v;
            }
            if (attribute == null) {
                putAttribute(id, type, value);
                attribute = attributes.get(id);
            }
            attribute.value = value;
            if (store) {
                attribute.storedValue = value;
            }
        }
    }
}
