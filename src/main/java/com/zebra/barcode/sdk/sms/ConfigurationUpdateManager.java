/*
 * Entry point for a configuration update: checks the file path, the file's self-hash and the
 * scanner ID in that order, then hands the push to a ConfigHelper built from the command packet.
 * Each early rejection is reported as a status event with zero counts.
 */
package com.zebra.barcode.sdk.sms;

import android.content.Context;

import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;

/**
 * This class validates a configuration file and pushes it to the scanner
 */
public class ConfigurationUpdateManager {

    /**
     * Created on the first getInstance call; it holds no other state, so every update builds its
     * own ConfigHelper.
     */
    private static ConfigurationUpdateManager instance = null;

    private ConfigurationUpdateManager() {
    }

    /**
     * @return this method will return ConfigurationUpdateManager object
     */
    public static ConfigurationUpdateManager getInstance() {
        if (instance != null) {
            return instance;
        }
        return instance = new ConfigurationUpdateManager();
    }

    /**
     * @param context        app's Context
     * @param commandPacket  commandPacket Object
     */
    public DCSSDKDefs.DCSSDK_RESULT executeConfigurationUpdate(Context context, CommandPacket commandPacket) {
        String configFilePath = commandPacket.getConfigurationFilePath();
        // A new helper per call means scanner model and serial start empty, so events raised
        // before loadConfiguration carry empty model and serial values.
        ConfigHelper configHelper = new ConfigHelper(commandPacket);

        //Verify that a valid file path is provided
        if (configFilePath.equals("")) {
            //Invalid filepath
            DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            configHelper.generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, result, 0, 0);
            return result;
        }

        //Validate configuration file's self hash before pushing configuration to scanner
        boolean hashValidationStatus = configHelper.validateConfigurationSelfHash(configFilePath);
        if (hashValidationStatus) {

            // A scanner ID of -1 is rejected as invalid parameters, but only after the hash check,
            // so a bad file is reported first.
            if(commandPacket.getScannerInfo().getScannerID() == -1){
                DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                configHelper.generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, result, 0, 0);
                return result;
            }
            //Load configuration data to scanner
            return configHelper.loadConfiguration(context);
        } else {
            //Configuration file's self-hash is not valid
            DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE;
            configHelper.generateConfigurationEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, result, 0, 0);
            return result;
        }
    }
}
