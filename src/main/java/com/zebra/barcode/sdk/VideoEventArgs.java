/*
 * Immutable wrapper of one video frame's bytes, kept and returned as passed.
 */
package com.zebra.barcode.sdk;

/** Event args of a video frame from a scanner. */
public class VideoEventArgs {
    private final byte[] videoFrame;

    public VideoEventArgs(byte[] videoFrame) {
        this.videoFrame = videoFrame;
    }

    public byte[] getVideoFrame() {
        return videoFrame;
    }
}
