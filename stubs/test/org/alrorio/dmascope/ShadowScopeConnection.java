package org.alrorio.dmascope;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the scope on the USB cable. It takes the bytes that the app sends on an OUT
 * endpoint, for its caller to read, and sends on an IN endpoint the bytes that its caller handed
 * it beforehand.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScopeConnection extends ShadowUsbDeviceConnection {

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final LinkedBlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();

    /** Bytes that the scope will send on the next IN transfer. */
    public static void send(byte[] bytes) {
        toSend.add(bytes.clone());
    }

    /** The bytes that the app sent since the last call. */
    public static byte[] takeReceived() {
        byte[] bytes = received.toByteArray();
        received.reset();
        return bytes;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length);
            return length;
        }
        try {
            // As on a device, a timeout of 0 waits until the scope sends
            byte[] next = timeout == 0 ? toSend.take() : toSend.poll(timeout, TimeUnit.MILLISECONDS);
            if (next == null) {
                return -1;
            }
            int count = Math.min(next.length, length);
            System.arraycopy(next, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
