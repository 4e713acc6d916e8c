package com.zebra.scannercontrol;

/**
 * Getters are public and setters package-private, so only this package fills in an instance.
 */
public class DCSScannerInfo
{
    /**
     * 0 equals DCSSDK_SCANNER_ID_INVALID, which is also the value until setScannerID is called.
     */
    private int  	    		            scannerID;
    /**
     * Stays null until set; the string fields below do too.
     */
    private DCSSDKDefs.DCSSDK_CONN_TYPES	connectionType;
    /**
     * False until set, like active.
     */
    private boolean                         autoCommunicationSessionReestablishment;
    private boolean                         active;
    private String                          scannerName;
    private String                          scannerModel;
    private String                          scannerHWSerialNumber;
    /**
     * Scanners reached through this one (behind a cradle), keyed by scanner ID; null when none.
     */
    java.util.HashMap<Integer, Scanner>     auxiliaryScanners;


    /**
     * @return the scannerID
     */
    public int getScannerID() {
        return scannerID;
    }

    /**
     * @param scannerID the scannerID to set
     */
    void setScannerID(int scannerID) {
        this.scannerID = scannerID;
    }

    /**
     * @return the connectionType
     */
    public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    /**
     * @param connectionType the connectionType to set
     */
    void setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * @return the autoCommunicationSessionReestablishment
     */
    public boolean isAutoCommunicationSessionReestablishment() {
        return autoCommunicationSessionReestablishment;
    }

    /**
     * @param autoCommunicationSessionReestablishment the autoCommunicationSessionReestablishment to set
     */
    void setAutoCommunicationSessionReestablishment(boolean autoCommunicationSessionReestablishment) {
        this.autoCommunicationSessionReestablishment = autoCommunicationSessionReestablishment;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the scannerName
     */
    public String getScannerName() {
        return scannerName;
    }

    /**
     * @param scannerName the scannerName to set
     */
    void setScannerName(String scannerName) {
        this.scannerName = scannerName;
    }

    /**
     * @return the scannerModel
     */
    public String getScannerModel() {
        return scannerModel;
    }

    /**
     * @param scannerModel the scannerModel to set
     */
    void setScannerModel(String scannerModel) {
        this.scannerModel = scannerModel;
    }

    /**
     * @return the scannerHWSerialNumber
     */
    public String getScannerHWSerialNumber() {
        return scannerHWSerialNumber;
    }

    /**
     * @param scannerHWSerialNumber the scannerHWSerialNumber to set
     */
    void setScannerHWSerialNumber(String scannerHWSerialNumber) {
        this.scannerHWSerialNumber = scannerHWSerialNumber;
    }
}
