// Stand-in for a barcode scanner (a device, not available here): its SSI side, whatever carries the
// bytes. It parses the SSI frames the library sends ([length][opcode][source][status][data][checksum]),
// answers them as the scanner does (ACK/NAK, management replies through ScannerDevice.handleRsm, the
// host init reply), takes the firmware records of the faster download and gives their credit back,
// and builds the frames a scanner sends on its own: decode data and images, in one
// frame or as multipackets that go out one packet per acknowledgement of the host. The transport sides
// (Bluetooth socket, USB CDC, GATT) hand receive() what the host wrote and send each frame it returns.
package com.zebra.scannercontrol.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SsiDevice {
    /** Longest frame this device sends, counted like the length byte (header and data). */
    static final int MAX_FRAME = 240;
    public final ScannerDevice device;
    /** Answers host init with the init reply (an SSI+ scanner) instead of a NAK. */
    public boolean ssiPlus;
    /** Queue size announced in the init reply for faster firmware update; 0 for none. */
    public int queueSize;
    private int bulkReceived;
    /** Every frame received from the host with a good checksum, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();

    public SsiDevice(ScannerDevice device) {
        this.device = device;
    }

    /** A frame as sent by the scanner (source 0), with its checksum. */
    public static byte[] frame(int opcode, int status, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) (data.length + 4);
        frame[1] = (byte) opcode;
        frame[3] = (byte) status;
        System.arraycopy(data, 0, frame, 4, data.length);
        int checksum = checksum(frame);
        frame[data.length + 4] = (byte) (checksum >> 8);
        frame[data.length + 5] = (byte) checksum;
        return frame;
    }

    /** Minus the sum of the bytes before the checksum, in 16 bits. */
    static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            sum += frame[i] & 0xFF;
        }
        return -sum & 0xFFFF;
    }

    /** Opcode of a frame. */
    public static int opcode(byte[] frame) {
        return frame[1] & 0xFF;
    }

    /**
     * Takes bytes the host wrote (whole or partial frames) and returns the frames to send back. A
     * frame starts with its length byte (4 or more); a firmware record of the faster download starts
     * with its 2-byte length (below 1024): it is kept as firmware with no reply of its own, and the
     * bulk message [bytes received, 4][free, 4] then gives the whole queue back.
     */
    public synchronized List<byte[]> receive(byte[] fromHost) {
        pending.writeBytes(fromHost);
        List<byte[]> replies = new ArrayList<>();
        byte[] buffer = pending.toByteArray();
        int i = 0;
        int bulk = bulkReceived;
        for (int length; i + 1 < buffer.length; i += length) {
            boolean record = (buffer[i] & 0xFF) < 4;
            length = record ? ScannerDevice.u16(buffer, i) : (buffer[i] & 0xFF) + 2;
            if (length < 4 || i + length > buffer.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buffer, i, i + length);
            if (record) {
                device.handleRsm(frame);
                bulkReceived += length;
            } else if (checksum(frame) != ScannerDevice.u16(frame, frame.length - 2)) {
                replies.add(frame(0xD1, 0, new byte[]{1}));
            } else {
                received.add(frame);
                answer(frame, replies);
            }
        }
        if (bulkReceived > bulk) {
            ByteArrayOutputStream credit = new ByteArrayOutputStream();
            for (int value : new int[]{bulkReceived >> 16, bulkReceived, 0, queueSize}) {
                ScannerDevice.put16(credit, value);
            }
            replies.add(frame(0x79, 0, credit.toByteArray()));
        }
        pending.reset();
        if (i + 1 >= buffer.length || ScannerDevice.u16(buffer, i) >= 4) { // else neither: dropped
            pending.write(buffer, i, buffer.length - i);
        }
        return replies;
    }

    private void answer(byte[] frame, List<byte[]> replies) {
        switch (opcode(frame)) {
            case 0xD0: // ACK
            case 0xD1: // NAK
                break;
            case 0x74: // multipacket ACK: the next packet
                if (!packets.isEmpty()) {
                    replies.add(packets.poll());
                }
                break;
            case 0x80: // management: the RSM payload
                replies.add(frame(0x80, 0, device.handleRsm(Arrays.copyOfRange(frame, 4, frame.length - 2))));
                break;
            case 0x90: // host init; the queue size is data byte 36 of the reply
                if (ssiPlus) {
                    byte[] init = new byte[37];
                    init[36] = (byte) queueSize;
                    replies.add(frame(0x91, 0, init));
                } else {
                    replies.add(frame(0xD1, 0, new byte[]{2}));
                }
                break;
            case 0x96: // host result
            case 0xE4: case 0xE5: // trigger pull, release
            case 0xC4: case 0xC5: // aim off, on
            case 0xE9: case 0xEA: // scan enable, disable
            case 0xE6: case 0xE7: case 0xE8: // beep, LED on, LED off
            case 0xCA: // vibrate
            case 0xF7: // imager mode
                replies.add(frame(0xD0, 0, new byte[0]));
                break;
            default:
                replies.add(frame(0xD1, 0, new byte[]{2}));
        }
    }

    /**
     * Decode data of one barcode: one 0xF3 frame when it fits (status bit 1 marks a retransmission),
     * else a 0xF3 multipacket. SSI+ carries the data as an ASCII ADF block after a type byte and a
     * 2-byte length. Returns the frames to send now; later packets follow the host's acknowledgements.
     */
    public synchronized List<byte[]> barcode(int type, byte[] data, boolean retransmit) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(type);
        if (ssiPlus) {
            payload.write(type);
            ScannerDevice.put16(payload, data.length + 3);
            payload.write(0x01);
            ScannerDevice.put16(payload, data.length);
        }
        payload.writeBytes(data);
        if (payload.size() + 4 <= MAX_FRAME) {
            return List.of(frame(0xF3, retransmit ? 1 : 0, payload.toByteArray()));
        }
        return multipacket(0xF3, payload.toByteArray(), payload.size() - 1);
    }

    /** An image as a 0xB1 multipacket: a 10-byte preamble (length, then the image type at byte 8) and the image. */
    public synchronized List<byte[]> image(int imageType, byte[] image) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        ScannerDevice.put16(payload, image.length >> 16);
        ScannerDevice.put16(payload, image.length);
        payload.writeBytes(new byte[]{0, 0, 0, 0, (byte) imageType, 0});
        payload.writeBytes(image);
        return multipacket(0xB1, payload.toByteArray(), payload.size());
    }

    /** Packet 0 carries [0][payload type][total, 4 bytes] before its share of the payload, later ones [n]. */
    private List<byte[]> multipacket(int payloadType, byte[] payload, int total) {
        packets.clear();
        int offset = 0;
        for (int n = 0; offset < payload.length; n++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(n);
            if (n == 0) {
                data.write(payloadType);
                ScannerDevice.put16(data, total >> 16);
                ScannerDevice.put16(data, total);
            }
            int size = Math.min(payload.length - offset, MAX_FRAME - 4 - data.size());
            data.write(payload, offset, size);
            offset += size;
            packets.add(frame(0x73, 0, data.toByteArray()));
        }
        return List.of(packets.poll());
    }
}
