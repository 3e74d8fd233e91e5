/*
 * Holds one lazily created location listener, shared through getInstance(); its callbacks do
 * nothing with what they receive. stopProviders removes this instance from the system
 * LocationManager, so it only undoes registrations made with this same object.
 */
package com.torlaren.hzt.yuan.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torlaren.hzt.yuan.HztApp;

/**
 * The app's listener to the location providers; stopProviders stops it listening.
 */
public class AppLocationManager implements LocationListener {
    private static AppLocationManager instance;

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AppLocationManager getInstance() {
        if (instance == null) {
            instance = new AppLocationManager();
        }
        return instance;
    }

    public void stopProviders() {
        LocationManager lm = (LocationManager) HztApp.context.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService may return null, and then there is nothing to remove.
        if (lm != null) {
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
