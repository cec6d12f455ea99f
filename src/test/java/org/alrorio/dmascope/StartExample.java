package org.alrorio.dmascope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app as Android does and makes the native side's first calls.
 * Run with mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        JavaDevicesManager activity = AppTest.launch().get();
        activity.registerBroadcastReceiver();
        System.out.println("openUsbDevice() returned " + activity.openUsbDevice());
    }
}
