package com.melvalin.location;

/**
 * A location of the dealer, as the dealer service gives it.
 */
public class Location
{
	private double mLatitude;
	private double mLongitude;

	private Location(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public static Location create(double latitude, double longitude)
	{
		return new Location(latitude, longitude);
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}
}
