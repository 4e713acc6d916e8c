/*
 * Extracts the barcode bytes from gathered decode data, dropping SSI+ framing and choosing the ADF
 * extractor by operation mode.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

/**
 * Turns the decode data gathered from a scanner's decode frames into the barcode bytes the
 * delegate gets.
 */
class DecodeDataProcessor {
    /**
     * Without SSI+ the gathered bytes are the barcode. With SSI+ they start with 3 header bytes
     * (a type byte and a 2-byte length) followed by ADF blocks of a tag, a 2-byte big-endian
     * length and that many bytes. Over BLE the payloads of all blocks but pauses are returned,
     * otherwise only those of ASCII blocks.
     */
    static byte[] getDecodeDataForBarcodeEvent(ByteArrayOutputStream rawDecodeData, boolean ssiPlusSupport, DCSSDKDefs.DCSSDK_MODE operationMode) {
        // A copy of the gathered bytes; rawDecodeData itself is left as it was.
        byte[] rawData = rawDecodeData.toByteArray();
        if (!ssiPlusSupport) {
            return rawData;
        }
        ByteArrayOutputStream adfData = new ByteArrayOutputStream();
        // Example: 10 gathered bytes put bytes 3 to 9, seven in all, into adfData; 3 or fewer
        // bytes leave it empty.
        if (rawData.length > 3) {
            adfData.write(rawData, 3, rawData.length - 3);
        }
        // Any other mode, including null, takes the ASCII path.
        if (operationMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE) {
            return BluetoothLEScanner.SSIDecodeDataPlus.getADFDataFromRawData(adfData).toByteArray();
        }
        return BluetoothScanner.SSIDecodeDataPlus.getASCIIDataFromRawData(adfData).toByteArray();
    }
}
