/*
 * Lists the states an SST command can be in (waiting, acknowledged, refused, timed out), each tied
 * to a fixed int in a public value field.
 */
package com.zebra.scannercontrol;

public class DCSSDKCommon
{
    //===========================================================================
    // SST Command status values
    //===========================================================================
    public enum DCSSDK_COMMAND_STATUS
    {
        SST_CMD_STATUS_WAITING(0),
        SST_CMD_STATUS_ACK(1),
        SST_CMD_STATUS_NACK(2),
        SST_CMD_STATUS_TIMEOUT(3);

        public int value;
        DCSSDK_COMMAND_STATUS(final int value){
            this.value = value;
        }
    }
}
