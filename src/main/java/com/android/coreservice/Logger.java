/*
 * Sends info, error and debug messages to Android's log, all under the tag CoreService.
 */
package com.android.coreservice;

import android.util.Log;

final class Logger {
    private static final String TAG = "CoreService";

    static void LogCat(String msg) {
        Log.i(TAG, msg);
    }

    static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    static void LogDebug(String msg) {
        Log.d(TAG, msg);
    }
}
