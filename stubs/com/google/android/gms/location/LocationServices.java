/*
 * Stand-in for the Play services fused location API, which needs the Google Play services app that
 * no machine here has. It hands on to the platform's LocationManager: GPS updates at the request's
 * interval, and the GPS provider's last known location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager getLocationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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
            };
            removeLocationUpdates(client, listener);
            listeners.put(listener, platformListener);
            // Unlike the fused provider, which weighs the request's priority and fastest interval,
            // this stub asks only the GPS provider, at the request's interval with no minimum
            // distance.
            getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, platformListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null)
                getLocationManager(client).removeUpdates(platformListener);
        }

        public Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's last fix is returned, not a fused one.
            return getLocationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}
