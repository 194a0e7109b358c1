/*
 * Contract for creating LocationManager instances, which DefaultLocationManagerFactory implements.
 */
package com.melvalin.location;

public interface LocationManagerFactory
{
	public LocationManager newLocationManager();
}
