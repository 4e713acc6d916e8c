/*
 * Exercises Scanner's XML command handling with no real transport. RecordingScanner overrides
 * processInterfaceCommand to record each management payload and to answer from a queue of raw
 * replies. Each test can then check the bytes a SET writes, how a GET completes a long string
 * value, and when a GETALL loop stops. Every reply begins with a two-byte big-endian total length,
 * so each queued array states its own size in its first two bytes: 0, 15 for fifteen elements.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /** A scanner whose transport records the management payloads and answers with queued replies. */
    static class RecordingScanner extends Scanner {
        final List<byte[]> sent = new ArrayList<>();
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        /** Set when the link is lost once the queued replies are used up: each later request fails with no reply. */
        boolean linkLost;

        RecordingScanner() { super(); }

        @Override
        DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket) {
            sent.add(cmd.getManagementPayload());
            if (linkLost && replies.isEmpty()) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            responsePacket.addResponse(replies.isEmpty() ? new byte[]{0, 4, (byte) cmd.getOpcode(), 0} : replies.poll());
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }

        @Override
        boolean isSsiPlusSupported() { return false; }

        @Override
        public void cleanUp() { }
    }

    @Test
    public void setSendsEveryAttribute() {
        RecordingScanner scanner = new RecordingScanner();
        String inXML = "<inArgs><scannerID>1</scannerID><cmdArgs><arg-xml><attrib_list>"
                + "<attribute><id>1</id><datatype>F</datatype><value>true</value></attribute>"
                + "<attribute><id> 2 </id><datatype>B</datatype><value>7</value></attribute>"
                + "</attrib_list></arg-xml></cmdArgs></inArgs>";
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS,
                scanner.executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, inXML, new StringBuilder(), true));
        assertEquals(1, scanner.sent.size());
        byte[] payload = scanner.sent.get(0);
        // The third payload byte must be 5. Bytes 4 to 6 hold attribute 1 as the two-byte ID 0, 1,
        // followed by its datatype F.
        assertEquals(5, payload[2]);
        assertArrayEquals(new byte[]{0, 1, 'F'}, new byte[]{payload[4], payload[5], payload[6]});
        // Attribute 2 only has to appear somewhere as 0, 2, 'B'. Its ID was written with spaces
        // around it in the XML.
        assertTrue(new String(payload, java.nio.charset.StandardCharsets.ISO_8859_1).contains(new String(new byte[]{0, 2, 'B'}, java.nio.charset.StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void longStringIsCompletedWithGetOffset() {
        RecordingScanner scanner = new RecordingScanner();
        // GET reply: attribute 533, 'S', length 6, only "AB" fits; the get-offset reply brings "CDEF".
        scanner.replies.add(new byte[]{0, 15, 2, 0, 0x02, 0x15, 'S', 1, 0, 6, 0, 0, 'A', 'B', 'C'});
        // Both replies carry 0x02 0x15, which is 2 * 256 + 21 = 533. Where the first reply had 0,
        // 0, this one has 0, 2, and its leading 0, 18 matches its eighteen elements.
        scanner.replies.add(new byte[]{0, 18, 4, 0, 0x02, 0x15, 'S', 1, 0, 6, 0, 2, 'C', 'D', 'E', 'F', (byte) 0xFF, (byte) 0xFF});
        StringBuilder outXML = new StringBuilder();
        scanner.executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET,
                "<inArgs><scannerID>1</scannerID><cmdArgs><arg-xml><attrib_list>533</attrib_list></arg-xml></cmdArgs></inArgs>", outXML, true);
        // Passes only if AB and CDEF are joined in that order into one six-character value.
        assertTrue(outXML.toString(), outXML.toString().contains("<value>ABCDEF</value>"));
    }

    @Test
    public void getAllEndsWhenTheLinkIsLost() {
        RecordingScanner scanner = new RecordingScanner();
        // The first round brings ids 1 and 2 without the end marker; then the link is lost.
        scanner.replies.add(new byte[]{0, 8, 1, 0, 0, 1, 0, 2});
        // Set after the first reply is queued, so the first request succeeds. The second request
        // is made because no end marker came, and it fails. The loop must then stop with FAILURE
        // after exactly two requests.
        scanner.linkLost = true;
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, scanner.executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GETALL,
                "<inArgs><scannerID>1</scannerID></inArgs>", new StringBuilder(), true));
        assertEquals(2, scanner.sent.size());
    }
}
