/*
 * Hands out location managers; each newLocationManager call builds a new DefaultLocationManager
 * from the com.melvalin.mydealerapp package.
 */
package com.melvalin.location;

public class DefaultLocationManagerFactory implements LocationManagerFactory
{
	public static DefaultLocationManagerFactory newInstance()
	{
		return new DefaultLocationManagerFactory();
	}

	@Override
	public LocationManager newLocationManager()
	{
		return new com.melvalin.mydealerapp.DefaultLocationManager();
	}
}
