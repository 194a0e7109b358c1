/*
 * Stand-in for Google Play services' LocationRequest: what a listener asks the fused location
 * provider for. The stand-in provider hands on the last known location whatever is asked.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority and intervals are ignored here, unlike Play services, which keeps them in the
     * request.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
