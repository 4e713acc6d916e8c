/*
 * Drives one BLE scanner session through a fixed chain of callbacks. A scan result with
 * SERVICE_UUID goes to scannerAdvertising, which announces the scanner to the SDKHandler and may
 * call connect. connectGatt then leads to service discovery, the notification descriptor write and
 * onDescriptorWrite, which grants credits and hands the scanner to makeConnected. Notifications
 * are reassembled in dataReceived, and every disconnect path ends in gattClosed. setNotifier must
 * run before launch, because the callbacks call the SDKHandler.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.zebra.scannercontrol.beacon.BeaconManager;
import com.zebra.scannercontrol.beacon.IDcsBeaconEvents;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/****************************************************************************************************************************
 BLE connection manager: scans for scanners (and beacons), connects one scanner over GATT at a time and carries its data.
 A scanner advertises SERVICE_UUID; as service data of that UUID it may carry the 6-byte address of the host it asks to
 connect to (the address from the BLE pairing barcode, see setBtAddress). Messages both ways are [length lo][length hi]
 + SSI frame, length counting the two prefix bytes; the host sends on CHARACTERISTIC_DATA_OUT, grants credits on
 CHARACTERISTIC_CREDIT and receives notifications of CHARACTERISTIC_DATA_IN, each of which uses up one credit.
 *****************************************************************************************************************************/
class BluetoothLEManager {

    static final UUID SERVICE_UUID = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8000");
    static final UUID CHARACTERISTIC_DATA_OUT = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8001");
    static final UUID CHARACTERISTIC_DATA_IN = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8002");
    static final UUID CHARACTERISTIC_CREDIT = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8003");
    // Standard Client Characteristic Configuration descriptor, written to turn notifications on
    static final UUID CLIENT_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Credits the scanner has left for notifications; BluetoothLEScanner grants more when they run low
    static int localCredits;
    /**
     * The scanner of the current or pending GATT connection. It is set in connect, cleared on
     * disconnect and read by every GATT callback.
     */
    BluetoothLEScanner connectedScanner;

    private static String TAG;
    private final Context context;
    private SDKHandler sdkHandler;
    /**
     * Host address in colon form, compared with the address a scanner advertises; while it is
     * null, no scanner is connected on request.
     */
    private String btAddress;
    private IDcsBeaconEvents beaconEvents;
    /**
     * A scanner whose earlier session is resumed when it next advertises; it is cleared on the
     * first such attempt.
     */
    private BluetoothLEScanner autoConnectingScanner;
    /**
     * Non-null while a connection exists or is being set up; connect refuses a second connection
     * while it is set.
     */
    private BluetoothGatt bluetoothGatt;
    // Scanners announced to the SDKHandler, by device address
    private final Map<String, BluetoothLEScanner> scanners = new ConcurrentHashMap<>();
    /**
     * Holds the bytes of a message not yet complete across notifications. connect resets it, so a
     * fresh connection never joins a leftover fragment.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    BluetoothLEManager(Context _context) {
        TAG = getClass().getSimpleName();
        context = _context;
    }

    void setNotifier(SDKHandler _sdkHandler) {
        sdkHandler = _sdkHandler;
    }

    void setBtAddress(String _btAddress) {
        btAddress = _btAddress;
    }

    void setAutoConnectingScanner(BluetoothLEScanner scanner) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setAutoConnectingScanner " + (scanner == null ? null : scanner.getScannerName()));
        autoConnectingScanner = scanner;
    }

    void launch(IDcsScannerEventsOnReLaunch reLaunchEvents, IDcsBeaconEvents _beaconEvents) {
        beaconEvents = _beaconEvents;
        start();
    }

    // A scan already running is restarted: after the adapter went off and on it is gone anyway
    void start() {
        BluetoothLeScanner leScanner = getLeScanner();
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "start() BLE scan, adapter on " + (leScanner != null));
        if (leScanner == null) {
            return;
        }
        // stopScan comes first so that startScan does not find the same callback still registered.
        leScanner.stopScan(scanCallback);
        leScanner.startScan(scanCallback);
    }

    void stop() {
        BluetoothLeScanner leScanner = getLeScanner();
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stop() BLE scan");
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter == null) ? null : adapter.getBluetoothLeScanner();
    }

    boolean stopAll() {
        stop();
        disconnectBleScanner(bluetoothGatt);
        return true;
    }

    boolean connectGATT(BluetoothDevice device) {
        // Uses direction 0. An address never seen in a scan gives null, and connect then returns
        // false.
        return connect(scanners.get(device.getAddress()), 0);
    }

    private boolean connect(BluetoothLEScanner scanner, int connectionDirection) {
        // Only one GATT connection at a time: a connect call while bluetoothGatt is set returns
        // false and leaves the first connection alone.
        if (scanner == null || bluetoothGatt != null) {
            return false;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connect " + scanner.getScannerName() + " direction " + connectionDirection);
        scanner.setConnectionDirection(connectionDirection);
        connectedScanner = scanner;
        received.reset();
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces BLE on devices that
        // also offer classic Bluetooth.
        bluetoothGatt = scanner.hwDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return bluetoothGatt != null;
    }

    // Disconnect asked by the host: the SDKHandler ends the session itself, so no btleDeviceDisconnected
    void disconnect(BluetoothLEScanner scanner) {
        if (scanner != connectedScanner) {
            return;
        }
        // Cleared before the GATT is closed so that gattClosed finds no scanner; the scanner
        // therefore stays in scanners and no btleDeviceDisconnected is sent.
        connectedScanner = null;
        disconnectBleScanner(bluetoothGatt);
    }

    // null stands for the current connection
    void disconnectBleScanner(BluetoothGatt gatt) {
        if (gatt == null) {
            gatt = bluetoothGatt;
        }
        if (gatt == null) {
            return;
        }
        // gattClosed runs at once instead of waiting for the disconnected callback. When that
        // callback comes later, gattClosed closes again and returns, because bluetoothGatt no
        // longer matches.
        gatt.disconnect();
        gattClosed(gatt);
    }

    /**
     * Synchronized because it runs both from host calls and from the GATT callback thread; only
     * the first caller for the current gatt does the cleanup.
     */
    private synchronized void gattClosed(BluetoothGatt gatt) {
        gatt.close();
        // A gatt that is no longer current, or was already handled, is only closed.
        if (gatt != bluetoothGatt) {
            return;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT closed");
        bluetoothGatt = null;
        BluetoothLEScanner lost = connectedScanner;
        if (lost != null) {
            // the SDKHandler drops the scanner, so it is announced again when it is next seen
            scanners.remove(lost.hwDevice.getAddress());
            sdkHandler.btleDeviceDisconnected();
            // a scanner seen again during those events may already be connecting
            if (connectedScanner == lost) {
                connectedScanner = null;
            }
        }
    }

    private void scannerAdvertising(BluetoothDevice device, byte[] hostAddress) {
        BluetoothLEScanner scanner = scanners.get(device.getAddress());
        if (scanner == null) {
            // On first sighting the SDKHandler builds the scanner, or returns null to ignore the
            // device; an ignored device is asked about again on the next scan result.
            scanner = sdkHandler.bluetoothLEDeviceAppeared(device);
            if (scanner == null) {
                return;
            }
            scanners.put(device.getAddress(), scanner);
        }
        // scanners the SDKHandler did not list (no ID) are never connected
        if (bluetoothGatt != null || scanner.getScannerID() == SDKHandler.DCSSDK_SCANNER_ID_INVALID) {
            return;
        }
        // Resuming a previous session takes precedence over a host address match and keeps that
        // session's connection direction.
        BluetoothLEScanner previous = autoConnectingScanner;
        if (previous != null && previous.hwDevice.getAddress().equals(device.getAddress())) {
            // Cleared before connect, so a failed attempt is not retried on later advertisements.
            autoConnectingScanner = null;
            scanner.setAutoCommunicationSessionReestablishment(true);
            connect(scanner, previous.getConnectionDirection());
        } else if (hostAddress != null && btAddress != null
                && btAddress.replace(":", "").equalsIgnoreCase(String.format("%012X", new BigInteger(1, hostAddress)))) {
            // Reached when the advertised bytes match btAddress. btAddress loses its colons, and
            // the 6 bytes are read as an unsigned number and printed as 12 zero-padded upper-case
            // hex digits, so a leading 0x00 byte is not lost. The comparison ignores case.
            connect(scanner, 1);
        }
    }

    // Joins notifications into whole length-prefixed messages, each passed on with its prefix
    private void dataReceived(byte[] value) {
        // Every notification uses one credit, whether or not it completes a message.
        localCredits--;
        received.write(value, 0, value.length);
        byte[] data = received.toByteArray();
        int start = 0;
        while (data.length - start >= 2) {
            // The length is little-endian and counts its own two bytes. Math.max makes a length of
            // 0 or 1 still consume two bytes, so the loop always moves on.
            int length = Math.max(2, (data[start] & 0xFF) | ((data[start + 1] & 0xFF) << 8));
            // Example: if 06 00 A B is buffered, only 4 of 6 bytes are present, so they wait until
            // a later C D completes the message. One notification holding 03 00 X 04 00 Y Z passes
            // on both messages.
            if (data.length - start < length) {
                break;
            }
            connectedScanner.readDataFromScanner(Arrays.copyOfRange(data, start, start + length), length);
            start += length;
        }
        // Only the unconsumed tail is kept for the next notification.
        received.reset();
        received.write(data, start, data.length - start);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // Every scan record goes to beacon processing first, whether or not it comes from a
            // scanner.
            if (beaconEvents != null) {
                BeaconManager.getInstance(context, beaconEvents).processBeaconData(record.getBytes());
            }
            List<ParcelUuid> serviceUuids = record.getServiceUuids();
            if (serviceUuids != null && serviceUuids.contains(new ParcelUuid(SERVICE_UUID))) {
                // getServiceData gives null when no host address is advertised, which leaves only
                // the resume path open in scannerAdvertising.
                scannerAdvertising(result.getDevice(), record.getServiceData(new ParcelUuid(SERVICE_UUID)));
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "onConnectionStateChange status " + status + " state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected link is not yet usable: the session is set up only after services
                // are found and notifications are on.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A lost link ends here; if connectedScanner is still set, gattClosed drops the
                // scanner and tells the SDKHandler.
                gattClosed(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothLEScanner scanner = connectedScanner;
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "onServicesDiscovered status " + status + " service found " + (service != null));
            // If the scanner service is missing, or the host disconnected in the meantime, the
            // link is closed at once.
            if (service == null || scanner == null) {
                disconnectBleScanner(gatt);
                return;
            }
            scanner.setBTGatt(gatt);
            scanner.setOutCharacteristic(service.getCharacteristic(CHARACTERISTIC_DATA_OUT));
            scanner.setOutCharacteristicCredit(service.getCharacteristic(CHARACTERISTIC_CREDIT));
            BluetoothGattCharacteristic in = service.getCharacteristic(CHARACTERISTIC_DATA_IN);
            // Notifications need both the local switch and the descriptor write on the device; the
            // write's callback continues the setup.
            gatt.setCharacteristicNotification(in, true);
            BluetoothGattDescriptor descriptor = in.getDescriptor(CLIENT_CONFIGURATION_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are on: grant the first credits and set up the session off the callback thread
            final BluetoothLEScanner scanner = connectedScanner;
            if (scanner != null) {
                new Thread(() -> {
                    // Credits are granted before makeConnected, because the scanner needs a credit
                    // for each notification it sends.
                    scanner.sendConnectionCredits(60);
                    sdkHandler.makeConnected(scanner);
                }).start();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes count down signalCharacteristicWrite; a failed write leaves
            // it untouched.
            if (status == BluetoothGatt.GATT_SUCCESS && connectedScanner != null) {
                connectedScanner.signalCharacteristicWrite.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications that arrive after the host disconnected are dropped and do not lower
            // localCredits.
            if (connectedScanner != null) {
                dataReceived(characteristic.getValue());
            }
        }
    };
}
