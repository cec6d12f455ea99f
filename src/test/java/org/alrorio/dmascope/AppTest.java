/*
 * Launches JavaDevicesManager through the app's launcher intent and offers helpers the other tests
 * share. It then checks that launch leaves the activity resumed and that pausing reaches the
 * native side. callUntil runs a blocking call on a new thread and hands back its FutureTask once
 * that thread reaches the wanted state, so a test can deliver what the call waits for and then
 * read the result.
 */
package org.alrorio.dmascope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.ind.dma.newtecnoscopio");
    }

    static ActivityController<JavaDevicesManager> launch() {
        return Robolectric.buildActivity(JavaDevicesManager.class, launchIntent()).setup();
    }

    /** Runs call on its own thread, as the native side does, until that thread waits in state. */
    static FutureTask<Integer> callUntil(Thread.State state, Callable<Integer> call) throws InterruptedException {
        FutureTask<Integer> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        // Polls every 5 ms; the isAlive check ends the loop if the call finishes without ever
        // reaching that state.
        while (thread.isAlive() && thread.getState() != state) {
            Thread.sleep(5);
        }
        return task;
    }

    @Test
    public void launcherIntentStartsTheActivity() {
        assertEquals(JavaDevicesManager.class.getName(), launchIntent().getComponent().getClassName());
        assertTrue(launch().get().isResumed());
    }

    @Test
    public void pausingTellsTheNativeSide() {
        ActivityController<JavaDevicesManager> controller = launch();
        // Nothing is logged under native before the pause, so the first entry can only come from
        // the pause.
        assertTrue(ShadowLog.getLogsForTag("native").isEmpty());
        controller.pause();
        assertEquals("nativeAppPaused", ShadowLog.getLogsForTag("native").get(0).msg);
    }
}
