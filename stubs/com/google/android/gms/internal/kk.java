// Stand-in for Google Mobile Ads: its logger, writing to the Android log.
package com.google.android.gms.internal;

import android.util.Log;

public final class kk {
    private static final String TAG = "Ads";

    private kk() {
    }

    public static void e(String message) {
        Log.w(TAG, message);
    }

    public static void b(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
