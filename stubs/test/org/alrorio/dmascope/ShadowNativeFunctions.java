package org.alrorio.dmascope;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Qt library behind NativeFunctions. Each call is written to
 * android.util.Log, where the native side's messages land on a device too.
 */
@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {

    @Implementation
    protected static void logMessage(int dbgLevel, String process, String message) {
        if (dbgLevel == 0) {
            Log.e(process, message);
        } else {
            Log.i(process, message);
        }
    }

    @Implementation
    protected static void nativeUsbDisconnected() {
        Log.i("native", "nativeUsbDisconnected");
    }

    @Implementation
    protected static void nativeAppPaused() {
        Log.i("native", "nativeAppPaused");
    }
}
