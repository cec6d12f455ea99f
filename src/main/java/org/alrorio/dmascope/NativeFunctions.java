/*
 * Declares static native entry points that Java code calls to log messages and report USB and app
 * events.
 */
package org.alrorio.dmascope;

public class NativeFunctions
{
    public native static void logMessage(int dbgLevel, String process, String message);

    public native static void nativeUsbOperationCompleted();

    public native static void nativeUsbDisconnected();

    public native static void nativeAppPaused();

}
