/*
 * Wraps one CDC-ACM port. open() claims the interfaces, finds the endpoints and sets the control
 * lines; after that, write() and read() move bytes over the bulk endpoints until close(). open
 * must succeed first, since read and write use the connection, endpoints and request that it sets.
 */
package com.zebra.commoniolib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One CDC-ACM serial port: a communication interface and its data interface with one bulk IN
 * and one bulk OUT endpoint.
 */
public class UsbSerialPort {

    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    /**
     * Set by open and cleared by close; null means the port is closed.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest request;

    UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
    }

    /**
     * Claims both interfaces, finds the bulk endpoints, raises DTR and RTS, and prepares the one
     * request that every read queues again.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
        // Claims with force set to true, taking the interfaces from any kernel driver holding
        // them; if either claim fails, open stops here.
        if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true))
            throw new IOException("could not claim interfaces");
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            // If the data interface has several bulk endpoints in one direction, the last one of
            // each direction wins.
            if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                readEndpoint = ep;
            else
                writeEndpoint = ep;
        }
        if (readEndpoint == null || writeEndpoint == null)
            throw new IOException("no bulk endpoints");
        // SET_CONTROL_LINE_STATE with DTR and RTS set
        if (connection.controlTransfer(0x21, 0x22, 3, controlInterface.getId(), null, 0, 0) < 0)
            throw new IOException("set control line state failed");
        request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint))
            throw new IOException("could not initialize read request");
    }

    /**
     * Throws when the port is not open.
     */
    public void close() throws IOException {
        if (connection == null)
            throw new IOException("not open");
        // request is null when open failed before creating it.
        if (request != null)
            request.close();
        connection.close();
        // Cleared so that a second close throws instead of closing twice.
        connection = null;
    }

    public void write(byte[] src, int timeout) throws IOException {
        // A bulk transfer can send less than asked, so the loop sends the rest from the new
        // offset, e.g. 300 bytes as 256 then 44. An empty array sends nothing.
        for (int offset = 0, n; offset < src.length; offset += n) {
            n = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
            if (n <= 0)
                throw new IOException("write failed: " + n);
        }
    }

    /**
     * Waits for the next transfer, however long it takes (timeout is not used), and returns the
     * number of bytes put into dest. The request asks for dest.length bytes; a device may end a
     * transfer earlier with a short packet.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        // requestWait returns whichever request on the connection completed; anything other than
        // this port's request counts as a failure.
        if (!request.queue(buffer, dest.length) || connection.requestWait() != request)
            throw new IOException("read failed");
        return buffer.position();
    }
}
