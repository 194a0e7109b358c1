/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (an analytics service). No registry serves a
 * Flurry SDK that has init(Context, String) and onStartSession(Context, String), which the app calls.
 * It writes the sessions and events to the Android log instead of sending them to Flurry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init, api key " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started, api key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventName + " " + parameters);
    }
}
