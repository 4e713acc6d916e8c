/*
 * Immutable wrapper handing one ConfigurationUpdateData to a ConfigurationUpdateEventListener,
 * passing the same object through without copying.
 */
package com.zebra.barcode.sdk.sms;

/** Event args of one step of a configuration update. */
public class ConfigurationUpdateEventArgs {
    private final ConfigurationUpdateData configurationUpdateData;

    public ConfigurationUpdateEventArgs(ConfigurationUpdateData configurationUpdateData) {
        this.configurationUpdateData = configurationUpdateData;
    }

    public ConfigurationUpdateData getConfigurationUpdateData() {
        return configurationUpdateData;
    }
}
