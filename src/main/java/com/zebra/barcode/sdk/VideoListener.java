/*
 * Single-method callback invoked with each video frame's event args.
 */
package com.zebra.barcode.sdk;

/** Receives video frames. */
public interface VideoListener {
    void onVideoEventReceived(VideoEventArgs videoEventArgs);
}
