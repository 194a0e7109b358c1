/*
 * Keeps a static map from Service keys to service objects, built lazily on the first loadService
 * or getService call and seeded with a location manager factory. reset rebuilds the map, dropping
 * anything loaded, which brings back the default factory.
 */
package com.melvalin;

import com.melvalin.location.DefaultLocationManagerFactory;
import com.melvalin.location.LocationManagerFactory;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {

    @SuppressWarnings("unused")
    private static final String TAG = ServiceManager.class.getSimpleName();

    private static Map<Service, Object> sServices;

    private ServiceManager() {
        // do not instantiate
    }

    private static void initialize() {
        LocationManagerFactory locationManagerFactory = DefaultLocationManagerFactory.newInstance();
        sServices = new HashMap<>();
        sServices.put(Service.LOCATION_MANAGER_FACTORY, locationManagerFactory);
    }

    public static void reset() {
        initialize();
    }

    public static void loadService(Service key, Object service) {
        if (sServices == null) {
            initialize();
        }

        // Overwrites any earlier entry for the same key, including the default location manager
        // factory.
        sServices.put(key, service);
    }

    public static Object getService(Service key) {
        if (sServices == null) {
            initialize();
        }

        return sServices.get(key);
    }
}
