/*
 * Stand-in for Google Play services' fused location provider, which is part of a host program on
 * the device. It stands in for the device: a request hands the listener the platform
 * LocationManager's last known location, when there is one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                listener.onLocationChanged(location);
                return;
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        // a request hands on one location only and keeps no listener
    }
}
