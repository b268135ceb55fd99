/*
 * Writes debug lines to logcat and hands each one to LogManager's file log.
 */
package com.valmeza.livingdetection.util;

import android.util.Log;

public class MyLog {

    private static final String TAG = "EsLivingDetection";

    public static void debug(String msg) {
        Log.d(TAG, msg);
        LogManager.write(msg);
    }
}
