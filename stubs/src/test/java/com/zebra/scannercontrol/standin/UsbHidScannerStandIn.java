// Stand-in for a barcode scanner attached over USB in SNAPI mode (a device, not available here): the
// USB side of ScannerDevice. It is a UsbDevice with a HID interface (interrupt IN endpoint; the host
// sends its OUT reports as HID SET_REPORT control transfers) and a vendor bulk interface (image IN,
// video IN, bulk OUT), put into Robolectric's ShadowUsbManager. It answers each host report with a
// status report and each management request with ScannerDevice's RSM reply in 0x27 reports, and it
// sends decode data, images, video frames, IDC data and RSM events. Tests register its three shadows
// with @Config(shadows = ...): they model the asynchronous UsbRequest queue, record the OUT reports
// (the stock connection shadow discards control transfers) and capture the permission request.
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
import android.hardware.usb.UsbRequest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbHidScannerStandIn {
    static final Map<String, UsbHidScannerStandIn> BY_DEVICE_NAME = new ConcurrentHashMap<>();

    public final ScannerDevice device;
    public final UsbDevice usbDevice;
    /** The host's OUT reports (acknowledgements included), in order. */
    public final List<byte[]> outReports = Collections.synchronizedList(new ArrayList<>());
    private final UsbEndpoint hidIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1);
    private final UsbEndpoint imageIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private final UsbEndpoint videoIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "usb-hid-scanner-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Object sendLock = new Object();
    /** Open connections with their completed requests; the queued requests. Guarded by this. */
    private final Map<UsbDeviceConnection, ArrayDeque<ShadowHidRequest>> completed = new HashMap<>();
    private final List<ShadowHidRequest> queued = new ArrayList<>();
    private final ByteArrayOutputStream rsmRequest = new ByteArrayOutputStream();
    private PendingIntent permissionRequest;

    public UsbHidScannerStandIn(String model, String serial) {
        device = new ScannerDevice(model, serial);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{hidIn});
        UsbInterface bulk = new UsbInterface(1, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new UsbEndpoint[]{imageIn, videoIn, new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "SNAPI", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{hid, bulk});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 0x05E0, 0x1900, 0, 0, 0, "stand-in", model, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        BY_DEVICE_NAME.put(usbDevice.getDeviceName(), this);
    }

    static UsbHidScannerStandIn of(UsbDeviceConnection connection) {
        return BY_DEVICE_NAME.get(((UsbDevice) ReflectionHelpers.getField(connection, "mDevice")).getDeviceName());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Puts the scanner on the bus, with or without the app's permission, as found when the app starts. */
    public void attach(boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permitted);
    }

    /** Takes the scanner off the bus: its connections close and the host's waits end with null. */
    public synchronized void detach() {
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        completed.clear();
        queued.clear();
        notifyAll();
    }

    /** Plugs the scanner in (permitted) or pulls it out, with the system's broadcast. */
    public void plug(boolean in) {
        if (in) {
            attach(true);
        } else {
            detach();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED
                : UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the host's last permission request as the system does: grants it or not, and sends its intent. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            usbManager().grantPermission(usbDevice);
        }
        permissionRequest.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A barcode in decode reports (0x22, 26 bytes each) or large decode reports (0x26, 24 bytes each). */
    public void sendBarcode(int type, byte[] data, boolean large) {
        int size = large ? 24 : 26, count = (data.length + size - 1) / size;
        synchronized (sendLock) {
            for (int k = 0; k < count; k++) {
                int length = Math.min(size, data.length - k * size);
                byte[] report = new byte[32];
                byte[] head = large ? new byte[]{0x26, (byte) count, (byte) (count >> 8), (byte) k, (byte) (k >> 8), (byte) length, (byte) type, (byte) (type >> 8)}
                        : new byte[]{0x22, (byte) count, (byte) k, (byte) length, (byte) type, 0};
                System.arraycopy(head, 0, report, 0, head.length);
                System.arraycopy(data, k * size, report, head.length, length);
                sendIn(hidIn, report);
            }
        }
    }

    /** An image ('1' JPEG, '3' BMP, '4' TIFF, 0xB5 IDC data) or, on the video endpoint, a video frame: a 32-byte header then the data. */
    public void sendBulk(boolean video, int type, byte[] data) {
        byte[] header = new byte[32];
        for (int i = 0; i < 4; i++) {
            header[i] = (byte) (data.length >> (8 * i));
        }
        header[8] = (byte) type;
        synchronized (sendLock) {
            sendIn(video ? videoIn : imageIn, header);
            sendIn(video ? videoIn : imageIn, data);
        }
    }

    /** An RSM event: a management report the host did not ask for, with RSM opcode 0x30. */
    public void sendRsmEvent() {
        sendManagement(new byte[]{0, 4, 0x30, 0});
    }

    private void onOutReport(byte[] report) {
        outReports.add(report);
        Thread host = Thread.currentThread();
        if (report[0] != 0x01) {
            worker.execute(() -> answer(report, host));
        }
    }

    /**
     * Status for every report; a management request's last segment also gets the RSM reply. The host
     * waits for the data only after the status woke it, so the reply goes out once it waits again.
     */
    private void answer(byte[] report, Thread host) {
        boolean lastSegment = report[0] == 0x0D && (report[1] & 0x80) == 0;
        if (report[0] == 0x0D) {
            if ((report[1] & 0x40) != 0) {
                rsmRequest.reset();
            }
            rsmRequest.write(report, 4, report[3] & 0xFF);
        }
        int statusWait = lastSegment ? awaitWaiting(host, 0) : 0;
        synchronized (sendLock) {
            sendIn(hidIn, Arrays.copyOf(new byte[]{0x21, report[0], 0x01}, 32));
        }
        if (lastSegment) {
            byte[] rsm = rsmRequest.toByteArray();
            byte[] reply = device.handleRsm(Arrays.copyOf(rsm, ScannerDevice.u16(rsm, 0)));
            awaitWaiting(host, statusWait);
            sendManagement(reply);
        }
    }

    /** Waits until the host thread waits on a monitor other than the given one; returns that monitor's identity. */
    private static int awaitWaiting(Thread host, int other) {
        for (int i = 0; i < 2000; i++) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(host.getId());
            if (info.getThreadState() == Thread.State.TIMED_WAITING && info.getLockInfo() != null && info.getLockInfo().getIdentityHashCode() != other) {
                return info.getLockInfo().getIdentityHashCode();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        return other;
    }

    /** Management data in 0x27 reports: [0x27, 0x10 when more follow, length, up to 29 bytes]. */
    private void sendManagement(byte[] rsm) {
        synchronized (sendLock) {
            for (int offset = 0; offset < rsm.length; offset += 29) {
                int length = Math.min(29, rsm.length - offset);
                byte[] report = new byte[32];
                report[0] = 0x27;
                report[1] = (byte) (offset + length < rsm.length ? 0x10 : 0);
                report[2] = (byte) length;
                System.arraycopy(rsm, offset, report, 3, length);
                sendIn(hidIn, report);
            }
        }
    }

    /** One transfer on an IN endpoint: it fills the host's queued requests on that endpoint in turn, the last one short. */
    private synchronized void sendIn(UsbEndpoint endpoint, byte[] data) {
        int offset = 0;
        do {
            ShadowHidRequest request;
            long end = System.currentTimeMillis() + 5000;
            while ((request = queued.stream().filter(r -> r.endpoint == endpoint).findFirst().orElse(null)) == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the host reads nothing on endpoint " + endpoint.getAddress());
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            queued.remove(request);
            int length = Math.min(data.length - offset, request.length);
            request.buffer.put(data, offset, length);
            offset += length;
            completed.get(request.connection).add(request);
            notifyAll();
        } while (offset < data.length);
    }

    private synchronized boolean queue(ShadowHidRequest request) {
        if (!completed.containsKey(request.connection)) {
            return false;
        }
        queued.add(request);
        notifyAll();
        return true;
    }

    private synchronized UsbRequest requestWait(UsbDeviceConnection connection) {
        try {
            while (completed.containsKey(connection) && completed.get(connection).isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        return completed.containsKey(connection) ? completed.get(connection).poll().real : null;
    }

    /** The host's connection to the scanner: claiming opens it; control transfers are the host's OUT reports. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowHidConnection extends ShadowUsbDeviceConnection {
        @RealObject
        UsbDeviceConnection real;

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            UsbHidScannerStandIn standIn = of(real);
            synchronized (standIn) {
                standIn.completed.putIfAbsent(real, new ArrayDeque<>());
            }
            return super.claimInterface(usbInterface, force);
        }

        /**
         * Every control transfer is taken as an OUT report. requestType, request, value, index and
         * timeout are ignored, the buffer is never filled, and the full length is always returned.
         * On Android, a device-to-host transfer fills the buffer and a failed transfer returns a
         * negative value.
         */
        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            of(real).onOutReport(Arrays.copyOf(buffer, length));
            return length;
        }

        /** Closing ends the connection's requests: none can be queued or waited on any more. */
        @Implementation
        protected void close() {
            UsbHidScannerStandIn standIn = of(real);
            synchronized (standIn) {
                standIn.completed.remove(real);
                standIn.queued.removeIf(request -> request.connection == real);
                standIn.notifyAll();
            }
        }

        @Override
        @Implementation
        protected UsbRequest requestWait() {
            return of(real).requestWait(real);
        }

        @Implementation
        protected String getSerial() {
            return of(real).usbDevice.getSerialNumber();
        }
    }

    /** A request queued on an endpoint; it completes when the scanner sends on that endpoint. */
    @Implements(UsbRequest.class)
    public static class ShadowHidRequest {
        @RealObject
        UsbRequest real;
        UsbDeviceConnection connection;
        UsbEndpoint endpoint;
        ByteBuffer buffer;
        int length;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            UsbHidScannerStandIn standIn = of(connection);
            synchronized (standIn) {
                return standIn.completed.containsKey(connection);
            }
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            this.length = length;
            return of(connection).queue(this);
        }

        @Implementation
        protected UsbEndpoint getEndpoint() {
            return endpoint;
        }
    }

    /**
     * Keeps the host's permission request, which the system would answer. Like Android 12 and later it
     * refuses a PendingIntent that does not state its mutability, or a mutable one that names no package.
     */
    @Implements(UsbManager.class)
    public static class ShadowPermissionUsbManager extends ShadowUsbManager {
        /**
         * Android makes these mutability checks when the PendingIntent is created, not in
         * requestPermission. It also counts an intent that names a component but no package as
         * explicit, which this check refuses. Only the newest request per device is kept, and
         * nothing is sent, even when permission is already granted. Android would send the intent
         * at once with EXTRA_PERMISSION_GRANTED true.
         */
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent pendingIntent) {
            int flags = shadowOf(pendingIntent).getFlags();
            if ((flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0
                    || (flags & PendingIntent.FLAG_MUTABLE) != 0 && shadowOf(pendingIntent).getSavedIntent().getPackage() == null) {
                throw new IllegalArgumentException("the PendingIntent must state its mutability; a mutable one must be explicit");
            }
            BY_DEVICE_NAME.get(usbDevice.getDeviceName()).permissionRequest = pendingIntent;
        }
    }
}
