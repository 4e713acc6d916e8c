/*
 * Immutable wrapper of one image's bytes, kept and returned as passed.
 */
package com.zebra.barcode.sdk;

/** Event args of an image from a scanner. */
public class ImageEventArgs {
    private final byte[] imageData;

    public ImageEventArgs(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
