/*
 * Contract for storing the dealer's locations; DefaultLocationManager keeps them in the
 * preferences.
 */
package com.melvalin.location;

import android.content.Context;

import java.util.List;

public interface LocationManager
{
	public void saveLocations(Context context, List<Location> locations);
}
