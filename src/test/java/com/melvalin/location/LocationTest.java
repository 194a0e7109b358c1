/*
 * Runs InitializeGeofences for a dealer against the replacement dealer service and records its
 * listener's outcome in mResult, as "complete" or as "error: " plus the message. One test gives
 * the shadowed LocationManager a GPS fix. It then checks the locations saved to preferences and
 * that the LocationService the task starts stops itself once run. The other test stops the service
 * and expects an error.
 */
package com.melvalin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.melvalin.AppTestBase;
import com.melvalin.dealer.Dealer;
import com.melvalin.tasks.InitializeGeofences;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationTest extends AppTestBase {

    private final StringBuilder mResult = new StringBuilder();

    /**
     * execute() only queues the task; settle() runs it and the posted listener call, so mResult is
     * filled when this returns.
     */
    private void initializeGeofences(Dealer dealer) {
        new InitializeGeofences(mContext, new InitializeGeofences.InitializeGeofencesListener() {
            @Override
            public void onInitGeofencesComplete() {
                mResult.append("complete");
            }

            @Override
            public void onInitGeofencesError(MelvaLinException exception) {
                mResult.append("error: ").append(exception.getMessage());
            }
        }).execute(dealer);
        settle();
    }

    @Test
    public void initializeGeofencesSavesTheDealersLocationsAndTakesOneFix() {
        // Enables the GPS provider and gives it a last known fix before the task runs.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.77);
        fix.setLongitude(-122.41);
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        initializeGeofences(new Dealer("101", "SUN", "Sunset Motors"));
        // Saved locations are "lat,lon" pairs joined by ";".
        assertEquals("complete", mResult.toString());
        // location3 of the data is not a location and is skipped
        assertEquals("37.7749,-122.4194;37.8044,-122.2712",
                PreferencesUtil.getString(mContext, DefaultLocationManager.PREFERENCE_KEY_LOCATIONS));

        // The task starts LocationService with an intent. Replaying that intent through a
        // ServiceController and settling must end with the service stopping itself.
        Intent start = shadowOf(mContext).getNextStartedService();
        ServiceController<LocationService> service =
                Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void initializeGeofencesReportsServiceDown() {
        // With the service down, the listener gets onInitGeofencesError; only the prefix of the
        // result is checked.
        stopDealerService();
        initializeGeofences(new Dealer("101", "SUN", "Sunset Motors"));
        assertTrue(mResult.toString().startsWith("error: "));
    }
}
