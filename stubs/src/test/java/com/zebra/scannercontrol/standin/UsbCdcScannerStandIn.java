// Stand-in for a barcode scanner plugged in over USB in CDC mode (a device, not available here): a UsbDevice
// with vendor 0x05E0 and product 0x1701 and two CDC-ACM functions (a COMM interface with an interrupt IN
// endpoint and a DATA interface with bulk IN and OUT each); SSI runs on the second one. attach() and detach()
// add it to and remove it from Robolectric's ShadowUsbManager and send the broadcasts Android sends;
// answerPermission() answers the host's permission request as Android does. It reads what the host writes on the
// serial connection with bulkTransfer (ShadowUsbDeviceConnection's outgoing data), hands it to SsiDevice and
// writes each frame SsiDevice returns as the connection's incoming data, padded with zeros to the 512 bytes
// that the host's read request waits for (under Robolectric a request waits for exactly its length).
// Tests name UsbManagerShadow in @Config(shadows): through it the stand-in sees the connections the host opens
// and the permission requests it makes.
package com.zebra.scannercontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbCdcScannerStandIn {
    public static final int VENDOR_ID = 0x05E0, PRODUCT_ID = 0x1701;
    /** Bytes the host's serial port asks for in each read. */
    static final int READ_SIZE = 512;
    private static final CopyOnWriteArrayList<UsbCdcScannerStandIn> PLUGGED = new CopyOnWriteArrayList<>();
    private static int devices;

    public final SsiDevice ssi;
    public final UsbDevice usbDevice;
    private final Context context;
    private final UsbManager usbManager;
    private final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();
    private final List<PendingIntent> permissionRequests = new CopyOnWriteArrayList<>();
    private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "usb-cdc-scanner");
    private volatile boolean closed;

    /** With portOpens false the DATA interfaces have no endpoints, so the host cannot open the serial port. */
    public UsbCdcScannerStandIn(Context context, SsiDevice ssi, boolean portOpens) {
        this.context = context;
        this.ssi = ssi;
        usbManager = context.getSystemService(UsbManager.class);
        UsbInterface[] interfaces = new UsbInterface[4];
        for (int port = 0; port < 2; port++) {
            interfaces[2 * port] = new UsbInterface(2 * port, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
            interfaces[2 * port].setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81 + 2 * port, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
            interfaces[2 * port + 1] = new UsbInterface(2 * port + 1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            interfaces[2 * port + 1].setEndpoints(portOpens ? new UsbEndpoint[]{
                    new UsbEndpoint(0x82 + 2 * port, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x01 + port, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)} : new UsbEndpoint[0]);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "SSI", 0x80, 250);
        configuration.setInterfaces(interfaces);
        String serial = (String) ssi.device.attributes.get(ScannerDevice.SERIAL).value;
        usbDevice = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++devices), VENDOR_ID, PRODUCT_ID, 0xEF, 2, 1,
                "Scanner maker", (String) ssi.device.attributes.get(ScannerDevice.MODEL).value, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        thread.start();
    }

    /** Plugs the scanner in, with or without the app's permission, and broadcasts the attach. */
    public void attach(boolean permitted) {
        PLUGGED.addIfAbsent(this);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, permitted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void detach() {
        shadowOf(usbManager).removeUsbDevice(usbDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the host's last permission request whose PendingIntent has the given action: the answer is
     * recorded, then the PendingIntent is sent with the device and the answer filled in (an immutable one
     * takes no fill-in).
     */
    public void answerPermission(String action, boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            usbManager.grantPermission(usbDevice, context.getPackageName());
        } else {
            shadowOf(usbManager).revokePermission(usbDevice, context.getPackageName());
        }
        PendingIntent request = permissionRequests.stream().filter(r -> action.equals(shadowOf(r).getSavedIntent().getAction()))
                .reduce((first, last) -> last).orElseThrow(() -> new IllegalStateException("no permission request for " + action));
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Decode data of one barcode, as the scanner sends it after a read, flagged as a retransmission or not. */
    public void sendBarcode(int type, String data, boolean retransmit) {
        outbox.addAll(ssi.barcode(type, data.getBytes(StandardCharsets.ISO_8859_1), retransmit));
    }

    /** Ends the incoming data of the host's serial port, as a failing link does: the host's pending read fails. */
    public void failRead() throws IOException {
        ReflectionHelpers.<OutputStream>getField(Shadow.extract(serialPort().requestWait()), "incomingDataPipedOutputStream").close();
    }

    public void close() throws InterruptedException {
        closed = true;
        thread.join();
        PLUGGED.remove(this);
    }

    /** The newest connection the host opened with a read request on it: its serial port. */
    private UsbDeviceConnection serialPort() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).requestWait();
                return opened.get(i);
            } catch (IllegalStateException noReadRequest) {
                // the COMM connection, or a port the host closed
            }
        }
        return null;
    }

    /** One thread writes all the device's data, so that the host's reads never see a dead writer. */
    private void run() {
        UsbDeviceConnection port = null;
        InputStream fromHost = null;
        byte[] buffer = new byte[READ_SIZE];
        while (!closed) {
            try {
                UsbDeviceConnection serialPort = serialPort();
                if (serialPort != port) {
                    port = serialPort;
                    fromHost = port == null ? null : shadowOf(port).getOutgoingDataStream();
                }
                byte[] frame = port == null ? null : outbox.poll();
                if (frame != null) {
                    send(port, frame);
                } else if (fromHost != null && fromHost.available() > 0) {
                    int n = fromHost.read(buffer, 0, Math.min(buffer.length, fromHost.available()));
                    for (byte[] reply : ssi.receive(Arrays.copyOf(buffer, n))) {
                        send(port, reply);
                    }
                } else {
                    Thread.sleep(1);
                }
            } catch (IllegalStateException portClosed) {
                port = null;
                fromHost = null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void send(UsbDeviceConnection port, byte[] frame) throws Exception {
        shadowOf(port).writeIncomingData(Arrays.copyOf(frame, READ_SIZE));
        // the pipe behind the read request wakes its reader only on flush
        ReflectionHelpers.<OutputStream>getField(Shadow.extract(port.requestWait()), "incomingDataPipedOutputStream").flush();
    }

    /** Robolectric's ShadowUsbManager that opens only permitted devices, as Android does, and hands each plugged stand-in the connections and permission requests of the host. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Android opens no device without permission
            UsbDeviceConnection connection = hasPermission(device) ? super.openDevice(device) : null;
            for (UsbCdcScannerStandIn standIn : PLUGGED) {
                if (standIn.usbDevice.getDeviceName().equals(device.getDeviceName())) {
                    standIn.opened.add(connection);
                }
            }
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent request) {
            for (UsbCdcScannerStandIn standIn : PLUGGED) {
                if (standIn.usbDevice.getDeviceName().equals(device.getDeviceName())) {
                    standIn.permissionRequests.add(request);
                }
            }
        }
    }
}
