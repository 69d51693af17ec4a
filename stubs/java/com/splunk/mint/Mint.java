/*
 * Stand-in for the Mint crash and usage monitoring SDK, which the build can't fetch: no network,
 * each call only leaves a log line.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getClass().getName());
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }
}
