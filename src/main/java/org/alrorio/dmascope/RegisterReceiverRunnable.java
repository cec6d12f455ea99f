/*
 * Owns the broadcast receivers for USB attach, detach and permission replies, all registered on
 * and removed from one activity. It also creates the PendingIntent that carries a permission
 * request's reply back to this class. The permission receiver notifies the public syncPermission
 * monitor, which a requester waits on to learn that a reply has arrived. registerRecivers must run
 * before getPermissionIntent returns a usable intent, and unregisterRecivers should only follow
 * it.
 */
package org.alrorio.dmascope;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class RegisterReceiverRunnable {

    /**
     * Only logs the attach event and does nothing else with it.
     */
    BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d( "AttachReceiver", "USB Conectado");
            }
        }
    };

    /**
     * Reports any USB detach that carries a device to native code, with no check on vendor or
     * product.
     */
    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.d( "DetachReceiver", "USB Desconectado" );
                    NativeFunctions.nativeUsbDisconnected();
                }
            }
        }
    };

    private static final String ACTION_USB_PERMISSION = "org.alrorio.dmascope.USB_PERMISSION";
    /**
     * Notifies syncPermission on both grant and denial, so a waiting requester wakes either way
     * and rechecks the permission itself.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (null != device) {
                            Log.d("PERMISSION", "permission OK for device " + device);
                            synchronized (syncPermission){
                                syncPermission.notify();
                            }
                        }
                    }
                    else{
                        Log.d("PERMISSION", "permission denied for device " + device);
                        synchronized (syncPermission){
                            syncPermission.notify();
                        }
                    }
                }
            }
        }
    };

    /**
     * Created in the constructor, so it exists before any receiver is registered or any request
     * waits on it.
     */
    public Object syncPermission;
    private PendingIntent mPermissionIntent;
    private Activity mActivity;

    public RegisterReceiverRunnable(Activity c) {
        super();
        mActivity = c;
        syncPermission = new Object();
    }
    /**
     * Returns null until registerRecivers has run.
     */
    public PendingIntent getPermissionIntent()
    {
        return mPermissionIntent;
    }

    public void registerRecivers() {

        IntentFilter filterAttached = new IntentFilter( UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mActivity.registerReceiver(mUsbAttachReceiver, filterAttached);

        IntentFilter filterDetached = new IntentFilter( UsbManager.ACTION_USB_DEVICE_DETACHED );
        mActivity.registerReceiver( mUsbDetachReceiver, filterDetached );

        // Request code 0 with an immutable flag. The intent's action is the one filterPermission
        // accepts, so the system's reply is delivered to mUsbReceiver.
        mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION),  PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);
        mActivity.registerReceiver(mUsbReceiver, filterPermission);

    }

    /**
     * Each receiver must have been registered by registerRecivers, because unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    public void unregisterRecivers() {
        mActivity.unregisterReceiver(mUsbAttachReceiver);
        mActivity.unregisterReceiver(mUsbDetachReceiver);
        mActivity.unregisterReceiver(mUsbReceiver);
    }
}
