/*
 * saveLocations builds the whole string first and writes it with one preference call, so each save
 * replaces the list saved before.
 */
package com.melvalin.location;

import android.content.Context;

import com.melvalin.util.PreferencesUtil;

import java.util.List;

/**
 * Keeps the dealer's locations in the app's preferences, as "latitude,longitude" pairs joined by ";".
 */
public class DefaultLocationManager implements LocationManager
{
	public static final String PREFERENCE_KEY_LOCATIONS = "locations";

	@Override
	public void saveLocations(Context context, List<Location> locations)
	{
		StringBuilder buf = new StringBuilder();
		for (Location location : locations)
		{
			// A separator goes before every pair except the first, so two locations give
			// 1.5,2.0;3.0,4.0 and an empty list gives an empty string.
			if (buf.length() > 0)
			{
				buf.append(';');
			}
			buf.append(location.getLatitude()).append(',').append(location.getLongitude());
		}
		PreferencesUtil.putString(context, PREFERENCE_KEY_LOCATIONS, buf.toString());
	}
}
