/*
 * Exposes USB and Wi-Fi helpers on the Qt activity as public methods that mostly return integer
 * status codes. USB access starts by finding an attached device with a listed vendor/product pair.
 * Permission is obtained by blocking on a monitor that the permission receiver in
 * RegisterReceiverRunnable notifies. The device is then opened and the connection and endpoints
 * are kept in fields that the HID read and write methods share, so an open method must succeed
 * before those calls do anything. The Wi-Fi methods join a network by SSID and wait up to 6
 * seconds for the result, or send the user to the system connectivity panel.
 */
package org.alrorio.dmascope;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.provider.Settings;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class JavaDevicesManager
        extends QtActivity {

    /**
     * Set by the search loops to each device examined, so after a failed openUsbDevice it holds
     * the last device iterated rather than an opened one.
     */
    private UsbDevice mUsbDevice ;
    private UsbManager mUsbManager;
    /**
     * Both endpoints come from interface 0. Any endpoint whose direction is not IN is stored as
     * OUT, and if several share a direction the last one wins.
     */
    private UsbEndpoint mUsbEndpointOut;
    private UsbEndpoint mUsbEndpointIn;
    /**
     * Non-null means a device is open: openUsbDevice hands back its descriptor again, and the read
     * and write methods return -1 while it is null.
     */
    private UsbDeviceConnection mUsbConnection;

    /**
     * Copied from mReceiverRunnable on the first permission request and reused after that.
     */
    private PendingIntent mPermissionIntent;

    private RegisterReceiverRunnable mReceiverRunnable;

    /**
     * The permission intent and the monitor that requestPermission waits on both come from
     * mReceiverRunnable, so this must run before any wait. Only the first call registers the
     * receivers; they are unregistered when the activity is destroyed.
     */
    public void registerBroadcastReceiver() {
        System.out.println("############ registerBroadcastReceiver() #################");
        if( null == mUsbManager ) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }
        if( null != mReceiverRunnable ) {
            return;
        }

        mReceiverRunnable = new RegisterReceiverRunnable( this);
        mReceiverRunnable.registerRecivers();
    }

    /**
     * Returns true at once if permission is already held. Otherwise it asks the system and blocks
     * the calling thread on syncPermission until the permission receiver notifies on either grant
     * or denial. It then reads hasPermission again, so the result reflects the real outcome rather
     * than which broadcast arrived. An interrupt ends the wait early with whatever hasPermission
     * reports at that moment.
     */
    private Boolean requestPermission(UsbDevice device) {
        NativeFunctions.logMessage(1, "requestPermission", "Request permission for device");
        if (mUsbManager.hasPermission(device)) {
            NativeFunctions.logMessage(1, "requestPermission", "Device already granted permission");
            return true;
        }
        // The receiver object supplies both the PendingIntent and the monitor used below, so it
        // has to exist before either is touched.
        if( null == mReceiverRunnable) {
            registerBroadcastReceiver();
        }
        if (null == mPermissionIntent) {
            mPermissionIntent = mReceiverRunnable.getPermissionIntent();
        }
        mUsbManager.requestPermission(device, mPermissionIntent);
        synchronized (mReceiverRunnable.syncPermission){
            try {
                mReceiverRunnable.syncPermission.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return mUsbManager.hasPermission(device);
    }

    /**
     * Written by the network callbacks and read after the wait in connectToWifiNetwork, so it is
     * shared between threads for the duration of one request.
     */
    private boolean success = false;

    /**
     * Clearing the field makes the next openUsbDevice search and open a device again instead of
     * returning the old descriptor. The endpoint fields are left as they were.
     */
    public void closeUsbDevice()
    {
        if( null != mUsbConnection ) {
            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    /**
     * Returns the connection's file descriptor, or -1. The system USB service is fetched lazily,
     * so this can run before registerBroadcastReceiver.
     */
    public int openUsbDevice() {
        NativeFunctions.logMessage(1, "JavaDevicesManager", "Opening USB device");
        if( null == mUsbManager ) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }

        if( null != mUsbConnection ) {
            NativeFunctions.logMessage(0, "JavaDevicesManager", "It was already open");
            return mUsbConnection.getFileDescriptor();
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()) {
            // Only the two listed vendor/product pairs are accepted. The first matching device
            // that gets permission and opens is used.
            mUsbDevice = deviceIterator.next(); //mUsbDevice is a field
            if (	(mUsbDevice.getVendorId() == 0x1FC9 && mUsbDevice.getProductId() == 0x823E)	||
                    (mUsbDevice.getVendorId() == 0x04D8 && mUsbDevice.getProductId() == 0xFE58)		)
            {
                if( requestPermission(mUsbDevice)) {
                    UsbInterface usbInterface = mUsbDevice.getInterface(0);
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint ep = usbInterface.getEndpoint(i);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            mUsbEndpointIn = ep;
                        } else {
                            mUsbEndpointOut = ep;
                        }
                    }
                    mUsbConnection = mUsbManager.openDevice(mUsbDevice);
                    if( null == mUsbConnection ) {
                        // A device that was granted permission but cannot be opened is skipped,
                        // and the search goes on with the next device in the map.
                        continue;
                    }
                    NativeFunctions.logMessage(1, "JavaDevicesManager", "Return " + String.valueOf(mUsbConnection.getFileDescriptor()));
                    return mUsbConnection.getFileDescriptor();
                }
            }
        }

        // Reached when no listed device is attached, when permission was refused, or when none of
        // the matching devices opened.
        NativeFunctions.logMessage(0, "JavaDevicesManager", "Device was not found!");
        return -1;
    }

    /**
     * Returns 0 when the current network already shares the first three bytes of the network
     * address, or when the requested SSID is joined within the wait. It returns -1 otherwise. The
     * network argument is parsed with InetAddress.getByName.
     */
    public int connectToWifiNetwork(final String ssid_name , String password , String network )
    {
        NativeFunctions.logMessage(1, "JavaDevicesManager", "Connecting to SSID " + ssid_name + " network is " + network);

        final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

        if( !wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        Network activenetwork = connectivityManager.getActiveNetwork();
        if( null != activenetwork )
        {
            LinkProperties lproperties = connectivityManager.getLinkProperties(activenetwork);

            if( null != lproperties )
            {
                List<LinkAddress> laddresses = lproperties.getLinkAddresses();
                Iterator<LinkAddress> laddrIterator = laddresses.iterator();
                while(laddrIterator.hasNext()) {
                    LinkAddress address = laddrIterator.next();
                    try {
                        byte[] data        = address.getAddress().getAddress();
                        byte[] data_dest   = InetAddress.getByName(network).getAddress();

                        // Same network if the first three address bytes match
                        boolean matches = true;
                        for( int index = 0 ; index < 3 ; ++index ){
                            if( data[index] != data_dest[index] )
                            {
                                matches = false;
                                break;
                            }
                        }

                        if(matches)
                        {
                            NativeFunctions.logMessage(1, "JavaDevicesManager", "The device is already connected to the network");
                            return 0;
                        }

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        NativeFunctions.logMessage(1, "JavaDevicesManager", "The device needs to connect to the network");
        // The field persists between calls, so it is cleared before a new request starts.
        success = false;

        // A new monitor for each call ensures that only this request's callbacks wake this call's
        // wait.
        final Object sync = new Object();

        WifiNetworkSpecifier wnspecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid_name)
                    .setWpa2Passphrase(password)
                    .build();

        // Removing the internet capability lets a Wi-Fi network that offers no internet connection
        // satisfy the request.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wnspecifier)
                    .build();

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                NativeFunctions.logMessage(1, "JavaDevicesManager", "Network is available");
                success = true;
                // Routes this process's network traffic over the joined network. enableWifiAdapter
                // clears this binding by passing null.
                connectivityManager.bindProcessToNetwork(network) ;
                synchronized (sync) {
                    sync.notify();
                }
            }

            @Override
            public void onUnavailable() {
                // Only wakes the waiter. success stays false, so the request is unregistered and
                // -1 is returned.
                super.onUnavailable();
                NativeFunctions.logMessage(0, "JavaDevicesManager", "Network is unavailable!!!");
                synchronized (sync) {
                    sync.notify();
                }
            }

            @Override
            public void onLost(Network network) {
                // Wakes the waiter without touching success. A loss after onAvailable therefore
                // still reports 0 if the wait has not yet read the field.
                super.onLost(network);
                NativeFunctions.logMessage(0, "JavaDevicesManager", "Network is lost!!!");
                synchronized (sync) {
                    sync.notify();
                }
            }

        };
        NativeFunctions.logMessage(1, "JavaDevicesManager", "Requesting network change now");
        connectivityManager.requestNetwork( networkRequest , networkCallback );

        // A callback that fires before this block is entered finds no waiter. The wait then lasts
        // the full 6 seconds, but success still holds the callback's result.
        synchronized (sync) {
            try {
                // Wait up to 6 seconds for one of the callbacks
                sync.wait(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A failed request is released, so a late onAvailable cannot bind the process. A
        // successful one stays registered, as releasing it would drop the network.
        if( !success ) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        NativeFunctions.logMessage(1, "JavaDevicesManager", "Result of network change " + String.valueOf(success));
        return success == false ? -1 : 0;
    }

    /**
     * Only the second vendor/product pair is accepted. Unlike openUsbDevice, this claims interface
     * 0 and returns 0 instead of a descriptor. mUsbManager must already be set by
     * registerBroadcastReceiver or openUsbDevice.
     */
    public int openConnection() {

        for( UsbDevice device : mUsbManager.getDeviceList().values()) {
            if( device.getVendorId() == 0x04D8 && device.getProductId() == 0xFE58) {
                if( !mUsbManager.hasPermission(device)) {
                    NativeFunctions.logMessage(1, "openConnection", "hasPermission = false, requesting");
                    requestPermission(device);
                }
                // The return value of requestPermission is not used, so the permission is checked
                // again here to decide whether to continue.
                if( !mUsbManager.hasPermission(device)) {
                    NativeFunctions.logMessage(1, "openConnection", "hasPermission = false bailing out");
                    return -1;
                }
                NativeFunctions.logMessage(1, "openConnection", "has permission");
                mUsbDevice = device;
                UsbInterface usbInterface = mUsbDevice.getInterface(0);
                mUsbConnection = mUsbManager.openDevice(mUsbDevice);
                if( null == mUsbConnection ) {
                    return -1;
                }
                // Passing true forces any kernel driver off the interface so that bulk transfers
                // reach these endpoints.
                mUsbConnection.claimInterface(usbInterface, true);
                for( int i=0; i<usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if( ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpointIn = ep;
                    } else {
                        mUsbEndpointOut = ep;
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Returns 1 when the device with the second vendor/product pair is attached and permitted, and
     * 0 otherwise. It opens nothing, but it can block while permission is requested.
     */
    public int searchForHidDevice() {

        NativeFunctions.logMessage(1, "searchForHidDevice", "Searching for HID device");
        for( UsbDevice device : mUsbManager.getDeviceList().values()) {
            if( device.getVendorId() == 0x04D8 && device.getProductId() == 0xFE58) {
                NativeFunctions.logMessage(1, "searchForHidDevice", "Device found");
                if( !mUsbManager.hasPermission(device)) {
                    NativeFunctions.logMessage(1, "searchForHidDevice", "Requesting permission");
                    requestPermission(device);
                }
                if( !mUsbManager.hasPermission(device)) {
                    NativeFunctions.logMessage(0, "searchForHidDevice", "hasPermission = false bailing out");
                    return 0;
                }
                NativeFunctions.logMessage(1, "searchForHidDevice", "hasPermission");
                return 1;
            }
        }
        return 0;
    }

    /**
     * Uses a 200 ms timeout. A transfer shorter than length counts as failure, as does a missing
     * connection; both return -1.
     */
    public int writeToHidDevice( byte data[] , int length )
    {
        if (null == mUsbConnection) return -1;
        if( mUsbConnection.bulkTransfer(mUsbEndpointOut, data, length, 200) != length ) return -1;
        return 0;
    }

    /**
     * Returns the byte count from bulkTransfer, or a negative value on error or timeout. attempts
     * is only compared with 1, and no retry loop happens here.
     */
    public int readFromHidDevice( byte data[], int length, int timeout, int attempts )
    {
        if( null == mUsbConnection ) return -1;
        if( attempts == 1) timeout=0;   // if only 1 attempt set timeout=0 to wait forever.
        return mUsbConnection.bulkTransfer(mUsbEndpointIn, data, length, timeout);
    }

    /**
     * Returns 0 after opening the connectivity panel, and 1 when nothing is needed or a system
     * service is missing. The process binding is cleared first, so the active-network check sees
     * the default network rather than one bound by connectToWifiNetwork.
     */
    public int enableWifiAdapter()
    {
        NativeFunctions.logMessage(1, "JavaDevicesManager", "Checking Wifi adapter");
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if( null == connectivityManager || null == wifiManager )
            return 1;

        connectivityManager.bindProcessToNetwork(null);

        if(  !wifiManager.isWifiEnabled() || null == connectivityManager.getActiveNetwork()) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            // Returns 0 without waiting for the user to act on the panel.
            startActivityForResult(panelIntent, 0);
            return 0;
        }
        return 1;
    }

    @SuppressLint("WifiManagerLeak")
    public String getWifiIPAddress()
    {

        // Returns the Wi-Fi IPv4 address as dotted text, or null when the manager is missing or
        // Wi-Fi is off.
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (manager != null && manager.isWifiEnabled()) {
            return Formatter.formatIpAddress(manager.getConnectionInfo().getIpAddress());
        }

        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to native code after the Qt activity has handled it.
        NativeFunctions.nativeAppPaused();
    }

    @Override
    protected void onDestroy() {
        // The receivers exist only if registerBroadcastReceiver ran. They are removed before the
        // activity is destroyed.
        if( null != mReceiverRunnable ) {
            mReceiverRunnable.unregisterRecivers();
        }
        super.onDestroy();
    }
}
