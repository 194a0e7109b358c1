package com.melvalin;

/**
 * The keys of the services held by the {@link ServiceManager}.
 */
public enum Service {
    LOCATION_MANAGER_FACTORY
}
