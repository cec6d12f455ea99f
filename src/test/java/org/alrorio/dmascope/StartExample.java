package org.alrorio.dmascope;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.ind.dma.newtecnoscopio");
        JavaDevicesManager activity = Robolectric.buildActivity(JavaDevicesManager.class, launch)
                .setup().get();
        activity.registerBroadcastReceiver();
        System.out.println("openUsbDevice() returned " + activity.openUsbDevice());
    }
}
