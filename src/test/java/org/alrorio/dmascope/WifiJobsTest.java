/*
 * Exercises the Wi-Fi side of JavaDevicesManager through Robolectric's Wi-Fi and connectivity
 * managers: joining the scope's network, turning the adapter on and reading the Wi-Fi address.
 * connect runs connectToWifiNetwork on its own thread until it waits with a timeout. It then
 * answers the network request that call registered through its callback and collects the result.
 */
package org.alrorio.dmascope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    private JavaDevicesManager activity;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ShadowConnectivityManager connectivity;

    @Before
    public void launch() {
        activity = AppTest.launch().get();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = shadowOf(connectivityManager);
    }

    /** Connects to ssid, answering the network request with available or unavailable. */
    private int connect(boolean available, Network network) throws Exception {
        // TIMED_WAITING is where the call sits while it waits, with a timeout, for the network
        // request's outcome.
        FutureTask<Integer> call = AppTest.callUntil(Thread.State.TIMED_WAITING,
                () -> activity.connectToWifiNetwork("scope", "password", "192.168.4.0"));
        // Takes the first registered callback, which is the request made by the waiting call.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        if (available) {
            callback.onAvailable(network);
        } else {
            callback.onUnavailable();
        }
        return call.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectToWifiNetworkJoinsTheScopeNetwork() throws Exception {
        wifiManager.setWifiEnabled(false);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("192.168.4.7/24"));
        connectivity.setLinkProperties(connectivityManager.getActiveNetwork(), properties);
        assertEquals(0, activity.connectToWifiNetwork("scope", "password", "192.168.4.0"));
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        assertTrue(wifiManager.isWifiEnabled());

        properties.setLinkAddresses(List.of(new LinkAddress("192.168.5.7/24")));
        Network scopeNetwork = ShadowNetwork.newInstance(42);
        assertEquals(-1, connect(false, scopeNetwork));
        // An unavailable network gives -1, leaves no callback registered and binds nothing.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());
        assertEquals(0, connect(true, scopeNetwork));
        // An available network gives 0 and the process is bound to it.
        assertEquals(scopeNetwork, connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void enableWifiAdapterOpensThePanelOnlyWhenWifiIsOff() {
        connectivityManager.bindProcessToNetwork(ShadowNetwork.newInstance(42));
        wifiManager.setWifiEnabled(true);
        // With Wi-Fi on, the call returns 1, drops the process binding made above and starts no
        // activity.
        assertEquals(1, activity.enableWifiAdapter());
        assertNull(connectivityManager.getBoundNetworkForProcess());
        assertNull(shadowOf(activity).getNextStartedActivity());

        wifiManager.setWifiEnabled(false);
        assertEquals(0, activity.enableWifiAdapter());
        // With Wi-Fi off it returns 0 and starts the internet connectivity panel for a result.
        Intent panel = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, panel.getAction());
    }

    @Test
    public void getWifiIPAddressIsDottedWhileWifiIsOn() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.2"));
        shadowOf(wifiManager).setConnectionInfo(info);
        wifiManager.setWifiEnabled(true);
        assertEquals("192.168.4.2", activity.getWifiIPAddress());

        wifiManager.setWifiEnabled(false);
        // The address is reported in dotted form only while Wi-Fi is on; with it off the result is
        // null.
        assertNull(activity.getWifiIPAddress());
    }
}
