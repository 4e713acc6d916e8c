/*
 * Immutable wrapper of one binary payload; the array is kept and returned as passed.
 */
package com.zebra.barcode.sdk;

/** Event args of binary data from a scanner. */
public class BinaryDataEventArgs {
    private final byte[] binaryData;

    public BinaryDataEventArgs(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }
}
