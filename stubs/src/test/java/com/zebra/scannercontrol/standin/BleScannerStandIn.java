// Stand-in for a barcode scanner reached over Bluetooth LE (a device, not available here): its radio side,
// played through Robolectric's shadows. It advertises its scanner service to every BLE scan running
// (ShadowBluetoothLeScanner's scan callbacks), optionally with the 6-byte address of the host it asks to
// connect to as service data, and sends beacon records (62 bytes, advertisement and scan response: company id,
// code C1AD low byte first, model, serial, RSSI reference, battery and charging, status bits, product release,
// BCD date, config file name). On connectGatt it serves the scanner service with its data out, data in and
// credit characteristics (ShadowBluetoothGatt), takes each 20-byte write of the host, joins them by the 2-byte
// little-endian length prefix into SSI frames for SsiDevice, and sends SsiDevice's replies back as
// notifications of at most 20 bytes, each one using up a credit the host granted. Callbacks come on its own
// thread, as from the Bluetooth stack; a reply waits until the host thread that wrote waits for it.
package com.zebra.scannercontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleScannerStandIn {
    static final UUID SERVICE = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8000");
    static final UUID DATA_OUT = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8001");
    static final UUID DATA_IN = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8002");
    static final UUID CREDIT = UUID.fromString("cb538cc6-9b0b-4c88-8555-66899f3f8003");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final SsiDevice ssi;
    public final BluetoothDevice device;
    /** Every credit grant of the host, in order. */
    public final List<Integer> creditsGranted = Collections.synchronizedList(new ArrayList<>());
    /** Host frames with a reply to take but leave unanswered, counted down. */
    public int unanswered;
    /** Beacon contents besides model and serial: battery % (7 bits), charging, date as day, month, year (2 digits). */
    public int battery = 100;
    public boolean charging;
    public int[] date = {1, 1, 24};
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic in;
    private int credits;
    private boolean notifying;

    public BleScannerStandIn(String address, String name, ScannerDevice scanner) {
        ssi = new SsiDevice(scanner);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    /** Advertises the scanner service, with hostAddress (6 bytes) as its data when the scanner asks that host to connect. */
    public void advertise(byte[] hostAddress) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07}); // flags; complete list of 128-bit services
        record.writeBytes(uuidBytes());
        if (hostAddress != null) {
            record.writeBytes(new byte[]{(byte) (17 + hostAddress.length), 0x21}); // 128-bit service data
            record.writeBytes(uuidBytes());
            record.writeBytes(hostAddress);
        }
        onAir(record.toByteArray());
    }

    /** Sends the beacon record of the scanner's current state. */
    public void beacon() {
        byte[] b = new byte[62];
        b[0] = 30; // manufacturer data: company id (0xFFFF, for tests), code, the scanner's state
        b[1] = (byte) 0xFF;
        b[2] = b[3] = (byte) 0xFF;
        b[4] = (byte) 0xAD;
        b[5] = (byte) 0xC1;
        ascii(b, 6, 6, (String) ssi.device.attributes.get(ScannerDevice.MODEL).value);
        ascii(b, 12, 14, (String) ssi.device.attributes.get(ScannerDevice.SERIAL).value);
        b[26] = -59; // RSSI at 1 m
        b[27] = (byte) (battery << 1 | (charging ? 1 : 0));
        b[31] = 30; // scan response: manufacturer data again; status bits (28), product release (33) and config file (45) stay 0
        b[32] = (byte) 0xFF;
        for (int i = 0; i < 3; i++) {
            b[42 + i] = (byte) (date[i] % 100 / 10 << 4 | date[i] % 10);
        }
        onAir(b);
    }

    private static void ascii(byte[] b, int offset, int length, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, offset, Math.min(length, bytes.length));
    }

    private static byte[] uuidBytes() {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (SERVICE.getLeastSignificantBits() >> 8 * i);
            b[8 + i] = (byte) (SERVICE.getMostSignificantBits() >> 8 * i);
        }
        return b;
    }

    /** What every running scan hears, on the calling thread (scan callbacks come on the main thread). */
    private void onAir(byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** connectGatt: the scanner's GATT server, behind the host's callback; the link comes up on the stand-in's thread. */
    private void connecting(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA_OUT, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(CREDIT, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic dataIn = new BluetoothGattCharacteristic(DATA_IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        dataIn.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(dataIn);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback hostCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                hostCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                hostCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                synchronized (BleScannerStandIn.this) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                hostCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                written(characteristic.getUuid(), characteristic.getValue());
                hostCallback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        synchronized (this) {
            gatt = newGatt;
            host = hostCallback;
            in = dataIn;
            credits = 0;
            notifying = false;
        }
        air.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Loses the link, as when the scanner goes out of range. */
    public void dropLink() {
        BluetoothGatt lost = gatt;
        air.execute(() -> shadowOf(lost).notifyDisconnection(device.getAddress()));
    }

    /** Makes the host's characteristic writes fail from now on. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    private void written(UUID characteristic, byte[] value) {
        if (characteristic.equals(CREDIT)) {
            synchronized (this) {
                int granted = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
                creditsGranted.add(granted);
                credits += granted;
                notifyAll();
            }
            return;
        }
        List<byte[]> replies;
        synchronized (fromHost) {
            fromHost.writeBytes(value);
            byte[] message = fromHost.toByteArray();
            if (message.length < 2 || message.length < ((message[0] & 0xFF) | (message[1] & 0xFF) << 8)) {
                return;
            }
            fromHost.reset();
            replies = ssi.receive(Arrays.copyOfRange(message, 2, message.length));
            if (replies.isEmpty()) {
                return;
            }
            if (unanswered > 0) {
                unanswered--;
                return;
            }
        }
        Thread writer = Thread.currentThread();
        air.execute(() -> {
            // a reply that came before the host waits for it would be missed
            for (int i = 0; i < 200 && (writer.getState() == Thread.State.RUNNABLE || writer.getState() == Thread.State.BLOCKED); i++) {
                sleep(1);
            }
            replies.forEach(this::notifyHost);
        });
    }

    /** Sends frames of the scanner's own (for example SsiDevice.barcode's) to the host. */
    public void send(List<byte[]> frames) {
        air.execute(() -> frames.forEach(this::notifyHost));
    }

    private void notifyHost(byte[] frame) {
        byte[] message = new byte[frame.length + 2];
        message[0] = (byte) message.length;
        message[1] = (byte) (message.length >> 8);
        System.arraycopy(frame, 0, message, 2, frame.length);
        for (int i = 0; i < message.length; i += 20) {
            byte[] value = Arrays.copyOfRange(message, i, Math.min(message.length, i + 20));
            BluetoothGattCharacteristic characteristic;
            BluetoothGattCallback callback;
            BluetoothGatt link;
            synchronized (this) {
                while (notifying && credits == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!notifying) {
                    return;
                }
                credits--;
                characteristic = in;
                callback = host;
                link = gatt;
                characteristic.setValue(value);
            }
            callback.onCharacteristicChanged(link, characteristic, value);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
