/*
 * Stand-in for Google Play services' ConnectionResult (part of a host program's client library, see
 * GooglePlayServicesUtil): the result codes the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public ConnectionResult(int errorCode) {
        // the app reads nothing of a failed connection's result
    }
}
