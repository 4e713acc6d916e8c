/*
 * Receives scanner callbacks from the scanner-control SDK as its single delegate, converts each
 * one into this package's event-argument types and hands it to every listener registered for that
 * kind of event. The shared instance is built when the class is initialised; the constructor
 * registers it with LegacySdkProxy.getSdk() and subscribes to a bitmask of event kinds, so
 * callbacks can start arriving before any listener is added. Listeners go into one ArrayList per
 * event kind through the set methods, and each callback walks its list in insertion order,
 * skipping null entries. Firmware and configuration update callbacks translate SDK enum values
 * into FirmwareUpdateData and ConfigurationUpdateData values, falling back to ERROR and FAILURE
 * for values not listed.
 */
package com.zebra.barcode.sdk;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateData;
import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;
import com.zebra.barcode.sdk.sms.ConfigurationUpdateEventArgs;
import com.zebra.barcode.sdk.sms.ConfigurationUpdateEventListener;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;

import java.util.ArrayList;

/** This class provides a wrapper for the Legacy SDK Event Handler */
public final class LegacySdkEventHandler implements IDcsSdkApiDelegate {
    /**
     * Created eagerly during class initialisation, so the constructor's delegate registration and
     * event subscription run the first time this class is used, before getEventHandler is called.
     */
    private static LegacySdkEventHandler legacySdkEventHandler = new LegacySdkEventHandler();
    /**
     * Each list keeps listeners in the order they were added. A listener added twice is kept twice
     * and is called twice per event, and null entries are accepted here but skipped at dispatch.
     */
    private ArrayList<BarcodeScannerWatcherEventsListener> barcodeScannerWatcherEventsListeners;
    private ArrayList<BarcodeDataListener> barcodeDataListeners;
    private ArrayList<ImageListener> imageListeners;
    private ArrayList<VideoListener> videoListeners;
    private ArrayList<BinaryDataListener> binaryDataListeners;
    private ArrayList<FirmwareUpdateEventListener> firmwareUpdateEventListeners;
    private ArrayList<AuxiliaryScannerStatusChangeListener> auxiliaryScannerStatusChangeListeners;
    private ArrayList<ConfigurationUpdateEventListener> configurationUpdateEventListeners;

    /**
     * Gets the singleton instance
     * @return singleton instance
     */
    public static LegacySdkEventHandler getEventHandler() {
        // The field is already set during class initialisation and nothing shown clears it, so
        // this branch runs only if the field is null at call time.
        if (null == legacySdkEventHandler) {
            legacySdkEventHandler = new LegacySdkEventHandler();
        }
        return legacySdkEventHandler;
    }

    /** Create Legacy Event Handler object and setup received events from Scanner */
    private LegacySdkEventHandler() {
        // All lists are allocated before the SDK is given this object below, so a callback that
        // arrives as soon as the delegate is set finds empty lists rather than null fields.
        barcodeScannerWatcherEventsListeners = new ArrayList<>();
        barcodeDataListeners = new ArrayList<>();
        imageListeners = new ArrayList<>();
        videoListeners = new ArrayList<>();
        binaryDataListeners = new ArrayList<>();
        firmwareUpdateEventListeners = new ArrayList<>();
        auxiliaryScannerStatusChangeListeners = new ArrayList<>();
        configurationUpdateEventListeners = new ArrayList<>();

        // Hands this object to the SDK before the constructor has returned. Every dcssdkEvent
        // method in this class is then a possible entry point from the SDK.
        LegacySdkProxy.getSdk().dcssdkSetDelegate(this);

        // Each DCSSDK_EVENT constant contributes its value bits, and the mask is the OR of them
        // all, so one subscribe call covers every kind of event listed below.
        int notifications_mask = 0;

        // We would like to subscribe to all scanner available/unavailable events:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value |
                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;

        // We would like to subscribe to this event:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value |
                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;

        // We would like to subscribe to all barcode events:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;

        // We would like to subscribe to all image events:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE.value;

        // We would like to subscribe to all video events:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO.value;

        // We would like to subscribe to all binary data events:
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA.value;

        // Subscribes with the combined mask, which holds only the appearance, disappearance,
        // session, barcode, image, video and binary-data bits; no firmware, auxiliary scanner or
        // configuration bits are added here.
        LegacySdkProxy.getSdk().dcssdkSubsribeForEvents(notifications_mask);
    }

    /**
     * Appends rather than replaces, despite the set prefix. The same pattern holds for every set
     * method below, and none of them checks for null or duplicates.
     */
    public void setScannerWatcherEventListeners(BarcodeScannerWatcherEventsListener barcodeScannerWatcherEventsListener) {
        this.barcodeScannerWatcherEventsListeners.add(barcodeScannerWatcherEventsListener);
    }

    public void setDataEventListeners(BarcodeDataListener barcodeDataListener) {
        this.barcodeDataListeners.add(barcodeDataListener);
    }

    public void setImageEventListeners(ImageListener imageListener) {
        this.imageListeners.add(imageListener);
    }

    public void setVideoEventListeners(VideoListener videoListener) {
        this.videoListeners.add(videoListener);
    }

    public void setBinaryDataEventListeners(BinaryDataListener binaryDataListener) {
        this.binaryDataListeners.add(binaryDataListener);
    }

    public void setFirmwareUpdateEventListeners(FirmwareUpdateEventListener firmwareUpdateEventListener) {
        this.firmwareUpdateEventListeners.add(firmwareUpdateEventListener);
    }

    public void setAuxiliaryScannerStatusChangeListener(AuxiliaryScannerStatusChangeListener auxiliaryScannerStatusChangeListener) {
        this.auxiliaryScannerStatusChangeListeners.add(auxiliaryScannerStatusChangeListener);
    }

    public void setConfigurationUpdateEventListeners(ConfigurationUpdateEventListener configurationUpdateEventListener) {
        this.configurationUpdateEventListeners.add(configurationUpdateEventListener);
    }

    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner) {
        // Converts the SDK info once and shares the resulting ScannerInfo with all listeners,
        // while each listener gets its own ScannerAppearedEventArgs wrapping it.
        ScannerInfo scannerInfo = getScannerInfo(availableScanner);
        for (BarcodeScannerWatcherEventsListener barcodeScannerWatcherEventsListener : barcodeScannerWatcherEventsListeners) {
            if (barcodeScannerWatcherEventsListener != null) {
                barcodeScannerWatcherEventsListener.onScannerAppeared(new ScannerAppearedEventArgs(scannerInfo));
            }
        }
    }

    /**
     * This function gets scanner information from DCS scanner info
     *
     * @param scanner : DCSScannerInfo scanner
     * @return Scanner Info from ScannerInfo type
     */
    ScannerInfo getScannerInfo(DCSScannerInfo scanner) {
        // Copies the hardware serial number, name and ID, then maps the connection type. For
        // example, DCSSDK_CONNTYPE_BT_NORMAL becomes BLUETOOTH and DCSSDK_CONNTYPE_USB_SNAPI
        // becomes USB.
        ScannerInfo scannerInfo = new ScannerInfo();
        scannerInfo.setHardwareId(scanner.getScannerHWSerialNumber());
        scannerInfo.setName(scanner.getScannerName());
        scannerInfo.setId(scanner.getScannerID());
        switch (scanner.getConnectionType()) {
            case DCSSDK_CONNTYPE_BT_LE:
                scannerInfo.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH_LE);
                break;
            case DCSSDK_CONNTYPE_BT_NORMAL:
                scannerInfo.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH);
                break;
            case DCSSDK_CONNTYPE_USB_SNAPI:
                scannerInfo.setBarcodeScannerType(BarcodeScannerType.USB);
                break;
            // Any other connection type leaves the scanner type at whatever ScannerInfo holds by
            // default; no value is set.
            default:
                break;
        }
        return scannerInfo;
    }

    @Override
    public void dcssdkEventScannerDisappeared(int scannerId) {
        // The SDK supplies only an ID on disappearance, so listeners receive a ScannerInfo whose
        // name, hardware ID and type are left at their defaults.
        ScannerInfo scannerInfo = new ScannerInfo();
        scannerInfo.setId(scannerId);
        for (BarcodeScannerWatcherEventsListener barcodeScannerWatcherEventsListener : barcodeScannerWatcherEventsListeners) {
            if (barcodeScannerWatcherEventsListener != null) {
                barcodeScannerWatcherEventsListener.onScannerDisappeared(new ScannerDisappearedEventArgs(scannerInfo));
            }
        }
    }

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner) {
        // Session establishment carries full scanner info, so it uses the same conversion as the
        // appearance event.
        ScannerInfo scannerInfo = getScannerInfo(activeScanner);
        for (BarcodeScannerWatcherEventsListener barcodeScannerWatcherEventsListener : barcodeScannerWatcherEventsListeners) {
            if (barcodeScannerWatcherEventsListener != null) {
                barcodeScannerWatcherEventsListener.onScannerConnected(new ScannerConnectedEventArgs(scannerInfo));
            }
        }
    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int scannerId) {
        // Like disappearance, termination supplies only the ID, so only the ID is filled in.
        ScannerInfo scannerInfo = new ScannerInfo();
        scannerInfo.setId(scannerId);
        for (BarcodeScannerWatcherEventsListener barcodeScannerWatcherEventsListener : barcodeScannerWatcherEventsListeners) {
            if (barcodeScannerWatcherEventsListener != null) {
                barcodeScannerWatcherEventsListener.onScannerDisconnected(new ScannerDisconnectedEventArgs(scannerInfo));
            }
        }
    }

    @Override
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerId) {
        for (BarcodeDataListener barcodeDataListener : barcodeDataListeners) {
            if (barcodeDataListener != null) {
                // fromScannerId is not passed on; the args carry only the raw bytes and the SDK's
                // barcode type code, so a listener cannot tell from them which scanner read the
                // barcode.
                barcodeDataListener.onBarcodeDataReceived(new BarcodeDataEventArgs(barcodeData, barcodeType));
            }
        }
    }

    @Override
    public void dcssdkEventImage(byte[] imageData, int fromScannerId) {
        for (ImageListener imageListener : imageListeners) {
            if (imageListener != null) {
                // As with barcodes, the source scanner ID is dropped and only the image bytes
                // reach listeners.
                imageListener.onImageEventReceived(new ImageEventArgs(imageData));
            }
        }
    }

    @Override
    public void dcssdkEventVideo(byte[] videoFrame, int fromScannerId) {
        for (VideoListener videoListener : videoListeners) {
            if (videoListener != null) {
                // Each frame is delivered to listeners as a separate event, without the ID of the
                // scanner that sent it.
                videoListener.onVideoEventReceived(new VideoEventArgs(videoFrame));
            }
        }
    }

    @Override
    public void dcssdkEventBinaryData(byte[] binaryData, int fromScannerId) {
        for (BinaryDataListener binaryDataListener : binaryDataListeners) {
            if (binaryDataListener != null) {
                // Binary data is forwarded without the ID of the scanner that sent it.
                binaryDataListener.onBinaryDataReceived(new BinaryDataEventArgs(binaryData));
            }
        }
    }

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {
        // These starting values are overwritten for each listener, because every branch of both
        // switches below assigns a value.
        FirmwareUpdateData.FirmwareUpdateEventType firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.ERROR;
        FirmwareUpdateData.Status resultStatus = FirmwareUpdateData.Status.FAILURE;

        for (FirmwareUpdateEventListener firmwareUpdateEventListener : firmwareUpdateEventListeners) {
            if (firmwareUpdateEventListener != null) {

                // The mapping is recomputed inside the loop for every listener and gives the same
                // result each time. SCANNER_UF_STATUS and any unlisted type both become ERROR, so
                // the status value below is the only way to tell a status report from an unknown
                // event.
                switch (firmwareUpdateEvent.getEventType()) {
                    case SCANNER_UF_SESS_START:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.SESSION_START;
                        break;
                    case SCANNER_UF_DL_START:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.Dl_START;
                        break;
                    case SCANNER_UF_DL_PROGRESS:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.DL_PROGRESS;
                        break;
                    case SCANNER_UF_DL_END:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.Dl_END;
                        break;
                    case SCANNER_UF_SESS_END:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.SESSION_END;
                        break;
                    case SCANNER_UF_STATUS:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.ERROR;
                        break;
                    default:
                        firmwareUpdateEventType = FirmwareUpdateData.FirmwareUpdateEventType.ERROR;
                        break;
                }

                // Translates the SDK result one-to-one where a match exists. For example,
                // DCSSDK_RESULT_SCALE_NOT_PRESENT becomes SCALE_NOT_PRESENTED, and any result not
                // listed becomes FAILURE.
                switch (firmwareUpdateEvent.getStatus()) {
                    case DCSSDK_RESULT_SUCCESS:
                        resultStatus = FirmwareUpdateData.Status.SUCCESS;
                        break;
                    case DCSSDK_RESULT_FAILURE:
                        resultStatus = FirmwareUpdateData.Status.FAILURE;
                        break;
                    case DCSSDK_RESULT_SCANNER_NOT_AVAILABLE:
                        resultStatus = FirmwareUpdateData.Status.SCANNER_NOT_AVAILABLE;
                        break;
                    case DCSSDK_RESULT_SCANNER_NOT_ACTIVE:
                        resultStatus = FirmwareUpdateData.Status.SCANNER_NOT_ACTIVE;
                        break;
                    case DCSSDK_RESULT_INVALID_PARAMS:
                        resultStatus = FirmwareUpdateData.Status.INVALID_PARAMETER;
                        break;
                    case DCSSDK_RESULT_RESPONSE_TIMEOUT:
                        resultStatus = FirmwareUpdateData.Status.RESPONSE_TIME_OUT;
                        break;
                    case DCSSDK_RESULT_OPCODE_NOT_SUPPORTED:
                        resultStatus = FirmwareUpdateData.Status.OPCODE_NOT_SUPPORTED;
                        break;
                    case DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE:
                        resultStatus = FirmwareUpdateData.Status.SCANNER_ALREADY_ACTIVE;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_IN_PROGRESS;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_ABORTED;
                        break;
                    case DCSSDK_RESULT_SCALE_NOT_PRESENT:
                        resultStatus = FirmwareUpdateData.Status.SCALE_NOT_PRESENTED;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS;
                        break;
                    case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR:
                        resultStatus = FirmwareUpdateData.Status.FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR;
                        break;
                    default:
                        resultStatus = FirmwareUpdateData.Status.FAILURE;
                        break;
                }

                // Constructor argument order is type, max records, software component, current
                // record, status. The current and max record counts come straight from the SDK
                // event without scaling.
                FirmwareUpdateData firmwareUpdateData = new FirmwareUpdateData(
                        firmwareUpdateEventType, firmwareUpdateEvent.getMaxRecords(),
                        firmwareUpdateEvent.getSwComponent(), firmwareUpdateEvent.getCurrentRecord(), resultStatus);

                // Each listener receives a fresh FirmwareUpdateData and args object built from the
                // same SDK event.
                firmwareUpdateEventListener.onFirmwareUpdateEventReceived(new FirmwareUpdateEventArgs(firmwareUpdateData));
            }
        }
    }

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner) {
        // Only the auxScanner's active flag decides which callback runs; the newTopology argument
        // plays no part in the event sent to listeners.
        for (AuxiliaryScannerStatusChangeListener auxiliaryScannerStatusChangeListener : auxiliaryScannerStatusChangeListeners) {
            if (auxiliaryScannerStatusChangeListener != null) {
                // An active auxiliary scanner is reported as ADDED through onAuxillaryDeviceAdded,
                // and an inactive one as REMOVED through onAuxillaryDeviceRemoved. Each call gets
                // a new ContextAddress.create() result.
                if (auxScanner.isActive())
                    auxiliaryScannerStatusChangeListener.onAuxillaryDeviceAdded(new AuxiliaryDeviceStatusEventArgs(AuxiliaryDeviceStatusEventArgs.DeviceStatus.ADDED, ContextAddress.create()));
                else
                    auxiliaryScannerStatusChangeListener.onAuxillaryDeviceRemoved(new AuxiliaryDeviceStatusEventArgs(AuxiliaryDeviceStatusEventArgs.DeviceStatus.REMOVED, ContextAddress.create()));
            }
        }
    }

    @Override
    public void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent configurationUpdateEvent) {
        // Starts as ERROR but is reassigned on every pass, because each branch of the switch below
        // sets it.
        ConfigurationUpdateData.ConfigurationUpdateEventType configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.ERROR;
        // Left without an initializer; Java's definite-assignment rule is met because every branch
        // of the status switch, including default, assigns it before it is used.
        ConfigurationUpdateData.Status resultStatus;

        for (ConfigurationUpdateEventListener configurationUpdateEventListener : configurationUpdateEventListeners) {
            if (configurationUpdateEventListener != null) {
                // SCANNER_UC_STATUS and unlisted types both map to ERROR, which matches the
                // firmware path, so the status value is the only thing that tells them apart.
                switch (configurationUpdateEvent.getEventType()) {
                    case SCANNER_UC_SESS_START:
                        configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.SESSION_START;
                        break;
                    case SCANNER_UC_PROGRESS:
                        configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.UC_PROGRESS;
                        break;
                    case SCANNER_UC_SESS_END:
                        configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.SESSION_END;
                        break;
                    case SCANNER_UC_STATUS:
                        configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.ERROR;
                        break;
                    default:
                        configurationUpdateEventType = ConfigurationUpdateData.ConfigurationUpdateEventType.ERROR;
                        break;
                }

                // The configuration status set differs from the firmware one: it has two
                // config-file results and no firmware-specific results. A result not listed, such
                // as DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED, therefore falls through to FAILURE.
                switch (configurationUpdateEvent.getStatus()) {
                    case DCSSDK_RESULT_SUCCESS:
                        resultStatus = ConfigurationUpdateData.Status.SUCCESS;
                        break;
                    case DCSSDK_RESULT_FAILURE:
                        resultStatus = ConfigurationUpdateData.Status.FAILURE;
                        break;
                    case DCSSDK_RESULT_SCANNER_NOT_AVAILABLE:
                        resultStatus = ConfigurationUpdateData.Status.SCANNER_NOT_AVAILABLE;
                        break;
                    case DCSSDK_RESULT_SCANNER_NOT_ACTIVE:
                        resultStatus = ConfigurationUpdateData.Status.SCANNER_NOT_ACTIVE;
                        break;
                    case DCSSDK_RESULT_INVALID_PARAMS:
                        resultStatus = ConfigurationUpdateData.Status.INVALID_PARAMETER;
                        break;
                    case DCSSDK_RESULT_RESPONSE_TIMEOUT:
                        resultStatus = ConfigurationUpdateData.Status.RESPONSE_TIME_OUT;
                        break;
                    case DCSSDK_RESULT_OPCODE_NOT_SUPPORTED:
                        resultStatus = ConfigurationUpdateData.Status.OPCODE_NOT_SUPPORTED;
                        break;
                    case DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE:
                        resultStatus = ConfigurationUpdateData.Status.SCANNER_ALREADY_ACTIVE;
                        break;
                    case DCSSDK_RESULT_SCALE_NOT_PRESENT:
                        resultStatus = ConfigurationUpdateData.Status.SCALE_NOT_PRESENTED;
                        break;
                    case DCSSDK_RESULT_INVALID_CONFIG_FILE:
                        resultStatus = ConfigurationUpdateData.Status.CONFIG_UPDATE_INVALID_CONFIG_FILE;
                        break;
                    case DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE:
                        resultStatus = ConfigurationUpdateData.Status.CONFIG_UPDATE_INCOMPATIBLE_CONFIG_FILE;
                        break;
                    default:
                        resultStatus = ConfigurationUpdateData.Status.FAILURE;
                        break;
                }

                // Unlike FirmwareUpdateData, this carries no software component: its arguments are
                // type, max records, current record, status.
                ConfigurationUpdateData configurationUpdateData = new ConfigurationUpdateData(
                        configurationUpdateEventType, configurationUpdateEvent.getMaxRecords(), configurationUpdateEvent.getCurrentRecord(), resultStatus);
                // Every non-null listener is called with its own freshly built args object; if one
                // listener throws, the listeners after it in the list are not called.
                configurationUpdateEventListener.onConfigurationUpdateEventReceived(new ConfigurationUpdateEventArgs(configurationUpdateData));
            }
        }
    }

}
