/*
 * Keeps the classic-Bluetooth side of the SDK: it lists bonded devices as BluetoothScanner
 * objects, runs inquiry and pairing on the adapter, and holds at most one RFCOMM link. A link is
 * opened either by connect() on the caller's thread or by the accept thread that listen() starts.
 * Both paths end in connected(), which gives the scanner the socket's output stream and starts a
 * reader thread that feeds incoming bytes to it. closeLink() clears mSocket and connectedScanner
 * before closing the socket, so the reader that then ends can tell a lost link from one it was
 * told to drop. mSocket, connectedScanner and the thread fields are read and written by the
 * calling, accept and reader threads.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth classic side of SDKHandler: paired scanners, inquiry, pairing and one RFCOMM (SPP)
 * link at a time. The link is opened by connect() or, for scan-to-connect, accepted from the
 * scanner while SDKHandler.enableSTC is set. Every read of the link goes to the connected
 * scanner's readDataFromScanner.
 */
class BluetoothManager {

    /**
     * The same UUID creates the outgoing socket in connect() and registers the listening service
     * record in listen(), so one service serves both directions.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String SERVICE_NAME = "SerialPort";
    /**
     * mState is STATE_STARTED from start() until stopAll() resets it; apart from getState(), only
     * manualStart() reads it.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_STARTED = 1;
    /**
     * Static, but set by every constructor to the simple name of the runtime class; all log lines
     * of this class use it.
     */
    private static String TAG;

    private final Context context;
    private final BluetoothAdapter mAdapter;
    private SDKHandler sdkHandler;
    private int mState = STATE_NONE;
    /**
     * False until configureDeviceDetection(true); each reader thread reads it when its link ends.
     */
    private boolean deviceDetection;
    /**
     * The listening socket while scanner-initiated connections are accepted, else null.
     */
    BluetoothServerSocket mServerSocket;
    /**
     * Alive while accept() is looping; listen() starts no second one while it is.
     */
    private Thread mAcceptThread;
    /**
     * The socket of the current link, as created by createRfcommSocketToServiceRecord or returned
     * by accept. Null when there is no link.
     */
    BluetoothSocket mSocket;
    /**
     * Interrupting it does not end its blocking read; closing the socket in closeLink() does.
     */
    private Thread mReaderThread;
    /**
     * The scanner on the current link. SDKHandler reads it and clears it when the link is lost.
     */
    BluetoothScanner connectedScanner;

    BluetoothManager(Context _context) {
        TAG = this.getClass().getSimpleName();
        context = _context;
        mAdapter = ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void setNotifier(SDKHandler _sdkHandler) {
        sdkHandler = _sdkHandler;
    }

    int getState() {
        return mState;
    }

    /**
     * Marks the manager started and listens for scanner-initiated connections only while
     * SDKHandler.enableSTC is set. An open link is kept.
     */
    void start() {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "start() enableSTC = " + SDKHandler.enableSTC);
        mState = STATE_STARTED;
        if (SDKHandler.enableSTC) {
            listen();
        } else {
            // With scan-to-connect off, this closes a server socket left listening by an earlier
            // start; despite its name it does not touch inquiry.
            stopBluetoothDiscovery();
        }
    }

    void setEnabled(boolean enable) {
        if (enable) {
            start();
        } else {
            stop();
        }
    }

    /**
     * With detection on, a link that ends without disconnect() or stop() is reported to
     * SDKHandler as the scanner becoming inactive.
     */
    void configureDeviceDetection(boolean detection) {
        deviceDetection = detection;
    }

    // Listens again after SDKHandler.enableSTC was set, if the manager is started.
    void manualStart() {
        // Does nothing before start() or after stop(), when mState is STATE_NONE.
        if (mState == STATE_STARTED) {
            listen();
        }
    }

    // Stops listening for scanner-initiated connections; an open link is kept.
    boolean stopBluetoothDiscovery() {
        // Closing the server socket is what makes the blocked accept() throw and ends the accept
        // loop; the interrupt alone would not. With nothing listening, close(null) gives true.
        boolean closed = close(mServerSocket);
        mServerSocket = null;
        if (mAcceptThread != null) {
            mAcceptThread.interrupt();
            mAcceptThread = null;
        }
        return closed;
    }

    void stop() {
        stopAll();
    }

    /**
     * Stops inquiry, listening and the link. Returns false if a socket failed to close.
     */
    boolean stopAll() {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "stopAll()");
        // Inquiry is cancelled and mState reset before the sockets are closed.
        stopDeviceDiscovery();
        mState = STATE_NONE;
        // The non-short-circuit & makes closeLink() run even when closing the server socket
        // failed; the result is false if either close failed.
        return stopBluetoothDiscovery() & closeLink();
    }

    /**
     * Adds a scanner for every bonded device; its HW serial number is the device address and its
     * model the name up to the first space.
     */
    void getAvailableScannersList(Set<BluetoothScanner> scannersList) {
        // Bonded devices are read afresh on each call. Example: a device named "AB12 Scanner"
        // gives model "AB12"; one with no name gives name and model "Unknown".
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            String name = (device.getName() != null) ? device.getName() : "Unknown";
            String model = (name.indexOf(" ") != -1) ? name.substring(0, name.indexOf(" ")) : name;
            scannersList.add(new BluetoothScanner(context).initAsBTDevice(device.getAddress(), name, model, sdkHandler));
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() paired device " + name + " " + device.getAddress());
        }
    }

    boolean isDevicePaired(Scanner scanner) {
        // An exact, case-sensitive match of the HW serial number against the bonded addresses, as
        // in getBondedDevice.
        return getBondedDevice(scanner.getScannerHWSerialNumber()) != null;
    }

    private BluetoothDevice getBondedDevice(String address) {
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    // device is null when the scanner was not seen by an inquiry.
    void pairDevice(BluetoothDevice device) {
        if (device == null) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_ERROR, TAG, "pairDevice() no device to pair");
            return;
        }
        // createBond() only starts bonding, which completes later; false means it could not start,
        // and that result is only logged.
        boolean started = device.createBond();
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "pairDevice() " + device.getAddress() + " createBond returns " + started);
    }

    boolean isDiscovering() {
        return mAdapter.isDiscovering();
    }

    void startDeviceDiscovery() {
        // Inquiry goes on after this returns; found devices are reported by system broadcasts, not
        // by this call.
        boolean started = mAdapter.startDiscovery();
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "startDeviceDiscovery() returns " + started);
    }

    void stopDeviceDiscovery() {
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
    }

    /**
     * Opens the SPP link to the scanner's address on the calling thread. Fails while the link to
     * another scanner is open; an open link to this scanner is replaced.
     * The BLE listeners are stopped while the link is set up.
     */
    boolean connect(BluetoothScanner scanner) {
        String address = scanner.getScannerHWSerialNumber();
        // One link at a time: another scanner's open link makes this fail at once, while a link to
        // the same address falls through and is closed below.
        if (linkedToOther(address)) {
            return false;
        }
        BluetoothDevice device = getBondedDevice(address);
        if (device == null) {
            // A scanner that is not bonded gets a device object built from its address alone.
            device = mAdapter.getRemoteDevice(address);
        }
        // An inquiry on the same adapter competes with the connection attempt, so it is cancelled
        // first.
        stopDeviceDiscovery();
        closeLink();
        // Kept in a local so the finally block restarts the listeners of the same handler it
        // stopped, even if setNotifier() replaces sdkHandler meanwhile.
        SDKHandler handler = sdkHandler;
        if (handler != null) {
            handler.stopBluetoothListners();
        }
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up, or throws IOException.
            socket.connect();
            // An IOException from connected() also lands in the catch; connected() reads both
            // streams before setting any field, so mSocket and connectedScanner then stay null.
            connected(socket, device, scanner, 0);
            return true;
        } catch (IOException e) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_ERROR, TAG, "connect() to " + address + " failed: " + e.getMessage());
            close(socket);
            return false;
        } finally {
            // Runs after success and failure alike, so the BLE listeners are restarted either way.
            if (handler != null) {
                handler.startBluetoothListners();
            }
        }
    }

    void disconnect(BluetoothScanner scanner) {
        // A call naming a scanner that is not on the link does nothing; with no link, closeLink()
        // only clears fields and returns true.
        if ((connectedScanner == null) || (connectedScanner == scanner)) {
            closeLink();
        }
    }

    // direction 0: opened by the host, 1: opened by the scanner.
    private void connected(final BluetoothSocket socket, final BluetoothDevice device, final BluetoothScanner scanner, int direction) throws IOException {
        // Both streams are fetched before any state changes, so a failure here leaves the manager
        // without a link.
        final InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        scanner.setConnectionDirection(direction);
        // The one output stream serves both commands and bulk data.
        scanner.setOutStream(out);
        scanner.setBulkOutStream(out);
        // Set before the reader starts, so its socket == mSocket test sees this link as the
        // current one.
        mSocket = socket;
        connectedScanner = scanner;
        mReaderThread = new Thread() {
            public void run() {
                // One buffer is reused: readDataFromScanner gets the same array each time with
                // count valid bytes, and the next read overwrites them.
                byte[] buffer = new byte[1024];
                int count;
                try {
                    // read() returns -1 at end of stream; the loop also ends on an IOException,
                    // which closing the socket causes.
                    while ((count = in.read(buffer)) > 0) {
                        scanner.readDataFromScanner(buffer, count);
                    }
                } catch (IOException e) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "reader of " + scanner.getScannerName() + " ended: " + e.getMessage());
                }
                // Kept local so the null test and the call use the same handler.
                SDKHandler handler = sdkHandler;
                // Only a link that is still the current one was lost; disconnect and stop clear mSocket first.
                if (deviceDetection && (socket == mSocket) && (handler != null)) {
                    handler.makeInactive(device, true);
                }
            }
        };
        mReaderThread.start();
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connected to " + scanner.getScannerName() + " direction " + direction);
    }

    // One link at a time: true while the open link is to a scanner with another address.
    private boolean linkedToOther(String address) {
        // Read once so the null test and the getter see the same scanner even if another thread
        // clears the field in between.
        BluetoothScanner linked = connectedScanner;
        return (linked != null) && !linked.getScannerHWSerialNumber().equals(address);
    }

    private boolean closeLink() {
        // Fields are cleared before the close, so the reader woken by it finds socket != mSocket
        // and does not report the link as lost.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        connectedScanner = null;
        if (mReaderThread != null) {
            mReaderThread.interrupt();
            mReaderThread = null;
        }
        // True when there was no link.
        return close(socket);
    }

    /**
     * Listens for scanner-initiated connections unless already listening. A device other than the
     * one on the open link is refused. An accepted device is listed through
     * SDKHandler.bluetoothDeviceAppeared and, if it got a scanner ID, becomes the link and its
     * session is set up by SDKHandler.makeConnected on a worker thread.
     */
    private void listen() {
        // Repeat calls while the accept thread is alive do nothing.
        if ((mAcceptThread != null) && mAcceptThread.isAlive()) {
            return;
        }
        try {
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
        } catch (IOException e) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_ERROR, TAG, "listen() failed: " + e.getMessage());
            // On failure nothing is started and mServerSocket keeps its previous value.
            return;
        }
        // The thread keeps this socket even after mServerSocket is cleared; closing it is what
        // ends the loop.
        final BluetoothServerSocket serverSocket = mServerSocket;
        mAcceptThread = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // Each accepted socket is handled on this thread, so the next accept()
                        // waits until accepted() returns.
                        accepted(serverSocket.accept());
                    }
                } catch (IOException e) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "listening ended: " + e.getMessage());
                }
            }
        };
        mAcceptThread.start();
    }

    private void accepted(BluetoothSocket socket) {
        final SDKHandler handler = sdkHandler;
        BluetoothDevice device = socket.getRemoteDevice();
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "accepted connection from " + device.getName() + " " + device.getAddress());
        // A scanner calling in while another is linked is refused by closing its socket.
        if (linkedToOther(device.getAddress())) {
            close(socket);
            return;
        }
        // scanner is null whenever handler is, so the makeConnected() call below never runs with a
        // null handler.
        final BluetoothScanner scanner = (handler != null) ? handler.bluetoothDeviceAppeared(device) : null;
        if ((scanner == null) || (scanner.getScannerID() == SDKHandler.DCSSDK_SCANNER_ID_INVALID)) {
            close(socket);
            return;
        }
        // Any current link, which can only be to this same address, is dropped before the new
        // socket takes over.
        closeLink();
        try {
            connected(socket, device, scanner, 1);
        } catch (IOException e) {
            close(socket);
            return;
        }
        // makeConnected() runs on its own thread so the accept loop can resume at once.
        new Thread() {
            public void run() {
                handler.makeConnected(scanner);
            }
        }.start();
    }

    private boolean close(Closeable closeable) {
        // A null argument counts as closed; a failed close is logged and returns false instead of
        // throwing.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_ERROR, TAG, "close() failed: " + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
