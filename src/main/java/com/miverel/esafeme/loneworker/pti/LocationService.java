package com.miverel.esafeme.loneworker.pti;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is in charge of managing the GPS.
 */
public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener 
{
	private GoogleApiClient 			mGoogleApiClient 		= null;
	/**
	 * Guarded by its own lock. Copy-on-write, because a listener may remove one from inside
	 * onLocationUpdated (a geofence alarm stops the geofence).
	 */
	private final List<ILocationListener>		listeners 				= new CopyOnWriteArrayList<ILocationListener>();	
	/**
	 * Update interval in milliseconds, handed to LocationRequest.setInterval; the constructor
	 * always replaces this default of 120000 (two minutes).
	 */
	private int 						interval 				= 120000;
	
	private static final String TAG 		= LocationService.class.getSimpleName();

	public interface ILocationListener {
		void onLocationUpdated(Location location);
	}
	
	public final void addListener(ILocationListener listener) 
	{
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public final void removeListener(ILocationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public LocationService(final Context context, int interval)
	{
		this.interval = interval;
		mGoogleApiClient 			= new GoogleApiClient.Builder(context)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();
	}
	
	/**
	 * Start GPS updates.
	 */
    public void startLocationUpdates() 
    {
        Log.i(TAG, "Start location updates");
        
        if (mGoogleApiClient != null)
        {
                // connect() is asynchronous: updates are requested only once onConnected runs.
                mGoogleApiClient.connect();
        }
    }
    
    /** 
     * Stop GPS updates.
     */
    public void stopLocationUpdates() 
    {
    	Log.i(TAG, "Stop location updates");
        // removeLocationUpdates needs a connected client. disconnect also cancels a connection
        // still under way, so onConnected does not request updates after the stop.
        if (mGoogleApiClient != null) 
        {
        	if (mGoogleApiClient.isConnected())
        		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        	mGoogleApiClient.disconnect();
        }
            
    }
    
    /**
     * Specific method called when GPS fix updated.
     */
	@Override
	public void onLocationChanged(Location location)
	{
	    if (location != null) 
        {
			synchronized (listeners) {
				for (ILocationListener listener : listeners) {
					listener.onLocationUpdated(location);
				}
			}
        }       
	}

	/**
	 * Specific method called when connexion to Google API using {@link GoogleApiClient} succeeded.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{	
		Log.i(TAG, "Google API connected - location update interval " + interval);
		
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval);
        // Updates requested by other apps may still reach this listener as often as once per
        // second, even when interval is longer.
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        
        // in addition to regular location update, check if we have a last known position to apply 
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // getLastLocation returns null when no fix is cached; listeners then wait for the first
        // regular update.
        if (location != null) {
              synchronized (listeners) {
                     for (ILocationListener listener : listeners) {
                            listener.onLocationUpdated(location);
                     }
              }
        }
	}

	/**
	 * Specific method called when connexion to Google API using {@link GoogleApiClient} failed.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
	}	
	
	/**
	 * Specific method called when connexion to Google API using {@link GoogleApiClient} suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
	}
}
