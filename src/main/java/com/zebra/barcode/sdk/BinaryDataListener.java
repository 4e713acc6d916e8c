/*
 * Single-method callback invoked with each binary payload's event args.
 */
package com.zebra.barcode.sdk;

/** Receives binary data. */
public interface BinaryDataListener {
    void onBinaryDataReceived(BinaryDataEventArgs binaryDataEventArgs);
}
