/*
 * Runs on a thread the caller supplies: run() blocks in port.read and passes each non-empty chunk
 * to Listener.onNewData. Calling stop() and then closing the port ends the loop.
 */
package com.zebra.commoniolib;

import java.util.Arrays;

/**
 * Reads a serial port in a loop on the thread that runs it and hands every chunk to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    /** Each read asks for this many bytes; enough for one whole SSI frame (at most 257 bytes). */
    private static final int READ_BUFFER_SIZE = 512;

    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    /**
     * Volatile, so a stop() from another thread is seen by the loop at its next check.
     */
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Ends at the first read error, which goes to onRunError unless stop() was called before.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            while (running) {
                int len = port.read(buffer, 0);
                if (len > 0)
                    listener.onNewData(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            // As a result, the error caused by closing the port after stop() is not reported.
            if (running)
                listener.onRunError(e);
        }
    }

    /**
     * The loop ends once the pending read returns; closing the port makes it return.
     */
    public void stop() {
        running = false;
    }
}
