/*
 * Single-method callback invoked with each image's event args.
 */
package com.zebra.barcode.sdk;

/** Receives images. */
public interface ImageListener {
    void onImageEventReceived(ImageEventArgs imageEventArgs);
}
