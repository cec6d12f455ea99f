/*
 * Exercises the USB side of JavaDevicesManager against devices added to Robolectric's UsbManager:
 * opening with a permission request, which vendor and product IDs are taken, HID writes and reads
 * through ShadowScopeConnection, and the attach and detach receivers. Each test gets a freshly
 * launched activity with its receiver registered. A call that asks permission is started with
 * AppTest.callUntil and left waiting; answer then grants or refuses, delivers the permission
 * broadcast and collects the result. logged counts exact messages, which tells a first open from a
 * reuse.
 */
package org.alrorio.dmascope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {

    private JavaDevicesManager activity;
    private UsbManager usbManager;

    @Before
    public void launch() {
        activity = AppTest.launch().get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Registered before every test so the permission, attach and detach broadcasts reach the
        // activity.
        activity.registerBroadcastReceiver();
    }

    private UsbDevice attach(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "scope", UsbConstants.USB_CLASS_HID, 0, 0);
        // One HID interface with a 64-byte interrupt endpoint each way: address 0x81 has the IN
        // bit set, 0x01 is OUT.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "scope", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // The node name ends in the decimal vendor ID, e.g. 0x1FC9 gives /dev/bus/usb/001/8137, so
        // devices with different vendor IDs get different names.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, productId,
                0, 0, 0, "DMA", "scope", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The user's answer to the permission dialog, once the call waits for it. */
    private int answer(FutureTask<Integer> waiting, UsbDevice device, boolean granted) throws Exception {
        // Granted before the broadcast so the permission already holds when the waiting call
        // resumes.
        if (granted) {
            usbManager.grantPermission(device);
        }
        activity.sendBroadcast(new Intent("org.alrorio.dmascope.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // sendBroadcast only queues the intent; idling the main looper delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        // The timeout makes a call that never wakes fail the test instead of hanging it.
        return waiting.get(5, TimeUnit.SECONDS);
    }

    private long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void openUsbDeviceAsksPermissionOpensReusesAndCloses() throws Exception {
        UsbDevice scope = attach(0x1FC9, 0x823E);
        FutureTask<Integer> open = AppTest.callUntil(Thread.State.WAITING, activity::openUsbDevice);
        assertNotEquals(-1, answer(open, scope, true));

        assertNotEquals(-1, activity.openUsbDevice());
        // The second open reuses the connection: it logs the reuse once and asks no permission
        // again.
        assertEquals(1, logged("JavaDevicesManager", "It was already open"));
        assertEquals(1, logged("requestPermission", "Request permission for device"));

        activity.closeUsbDevice();
        assertNotEquals(-1, activity.openUsbDevice());
        // After closing, opening again is a fresh open, so the reuse count stays at 1.
        assertEquals(1, logged("JavaDevicesManager", "It was already open"));
    }

    @Test
    public void onlyAcceptedAndPermittedDevicesAreTaken() throws Exception {
        usbManager.grantPermission(attach(0x1234, 0x5678));
        // A permitted device with unrecognised IDs is not taken, and no permission is asked for
        // it.
        assertEquals(-1, activity.openUsbDevice());
        assertEquals(0, logged("requestPermission", "Request permission for device"));

        UsbDevice scope = attach(0x1FC9, 0x823E);
        usbManager.grantPermission(scope);
        // Neither search nor openConnection takes the 0x1FC9 device, although openUsbDevice took
        // it in the first test.
        assertEquals(0, activity.searchForHidDevice());
        assertEquals(-1, activity.openConnection());

        shadowOf(usbManager).removeUsbDevice(scope);
        UsbDevice hid = attach(0x04D8, 0xFE58);
        // With only the 0x04D8 device left, both calls ask permission; on refusal open returns -1
        // and search returns 0.
        assertEquals(-1, answer(AppTest.callUntil(Thread.State.WAITING, activity::openUsbDevice), hid, false));
        assertEquals(0, answer(AppTest.callUntil(Thread.State.WAITING, activity::searchForHidDevice), hid, false));
    }

    @Test
    public void hidConnectionWritesAndReadsTheScope() throws Exception {
        byte[] buffer = new byte[64];
        assertEquals(-1, activity.writeToHidDevice(new byte[] {1}, 1));
        assertEquals(-1, activity.readFromHidDevice(buffer, buffer.length, 100, 3));

        usbManager.grantPermission(attach(0x04D8, 0xFE58));
        assertEquals(1, activity.searchForHidDevice());
        assertEquals(0, activity.openConnection());

        byte[] command = {0x10, 0x20, 0x30};
        assertEquals(0, activity.writeToHidDevice(command, command.length));
        // The command reaches the OUT endpoint byte for byte.
        assertArrayEquals(command, ShadowScopeConnection.takeReceived());

        byte[] reply = {0x55, 0x66, 0x77, (byte) 0x88};
        // The reply is queued before the read, so the IN transfer finds it at once and the read
        // returns its 4 bytes at the start of buffer.
        ShadowScopeConnection.send(reply);
        assertEquals(reply.length, activity.readFromHidDevice(buffer, buffer.length, 100, 3));
        assertArrayEquals(reply, Arrays.copyOf(buffer, reply.length));
    }

    @Test
    public void receiversLogAttachAndReportDetach() {
        UsbDevice device = attach(0x04D8, 0xFE58);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // A detach broadcast without a device extra is not passed to the native side; only the
        // later one naming the device is.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("AttachReceiver", "USB Conectado"));
        assertTrue(ShadowLog.getLogsForTag("native").isEmpty());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("native", "nativeUsbDisconnected"));
    }
}
