/*
 * Plain holder of one boolean option: the setter overwrites it and the getter returns the latest
 * value, with nothing else stored or checked.
 */
package com.zebra.scannercontrol;

/**
 * IDC settings of the SDK. When the flag is set, USB scanners pass IDC data to the delegate as
 * binary data events. The flag is false until set.
 */
public class IDCConfig {
    private boolean sendIDCDataAsBinaryEventEnabledFlag;

    public boolean getSendIDCDataAsBinaryEventEnabledFlag() {
        return sendIDCDataAsBinaryEventEnabledFlag;
    }

    public void setSendIDCDataAsBinaryEventEnabledFlag(boolean sendIDCDataAsBinaryEventEnabledFlag) {
        this.sendIDCDataAsBinaryEventEnabledFlag = sendIDCDataAsBinaryEventEnabledFlag;
    }
}
