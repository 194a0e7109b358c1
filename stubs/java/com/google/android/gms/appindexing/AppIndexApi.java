/*
 * Stand-in for Google Play services' AppIndexApi (no registry serves play-services-appindexing). Google's
 * index is an outside service: the views the app reports are written to the Android log.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    private static final String TAG = "AppIndexApi";

    public void start(GoogleApiClient client, Action action) {
        Log.i(TAG, "view started: " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i(TAG, "view ended: " + action);
    }
}
