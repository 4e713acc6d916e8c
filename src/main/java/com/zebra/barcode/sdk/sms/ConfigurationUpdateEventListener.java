/*
 * Single-method callback invoked with each configuration update step's event args.
 */
package com.zebra.barcode.sdk.sms;

/** Receives configuration update events. */
public interface ConfigurationUpdateEventListener {
    void onConfigurationUpdateEventReceived(ConfigurationUpdateEventArgs configurationUpdateEventArgs);
}
