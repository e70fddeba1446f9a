// Stand-in for the crash-reporting library: it writes the exception to the log, and sends nothing.
package com.crash.report;

import android.util.Log;

public class CrashReporter {
    public static void logException(Throwable e) {
        Log.e("CrashReporter", "Caught exception", e);
    }
}
