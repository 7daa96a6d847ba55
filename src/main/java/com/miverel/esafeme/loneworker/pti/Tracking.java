/*
 * Tells listeners when to report a position, from two independent sources: a repeating alarm every
 * timesInterval seconds, and location updates once the device has moved more than distanceInterval
 * metres. start() reads the parameters once, so they must be set beforehand; a value of zero or
 * less leaves that source off. stop() cancels the alarm and unsubscribes from LocationService.
 */
package com.miverel.esafeme.loneworker.pti;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.miverel.esafeme.loneworker.utils.Alarm;

import java.util.ArrayList;
import java.util.List;

public class Tracking implements LocationService.ILocationListener {
    private static final String TAG = Tracking.class.getSimpleName();

    private Context mContext;
    private LocationService mLocationService = null;

    /**
     * Anchor point for the distance check; it moves only when a distance event fires, so small
     * moves add up until the threshold is passed.
     */
    private Location mLastLocation = null;
    private Alarm mAlarmTracking = null;
    private TrackingParameters mParameters = new TrackingParameters();
    private final List<ITrackingListener> listeners = new ArrayList<ITrackingListener>();

    public Tracking(Context context, LocationService locationService) {
        mContext = context;
        mLocationService = locationService;
    }

	/* Parameters */
    public final TrackingParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(ITrackingListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ITrackingListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        if (getParameters().getTimesInterval() > 0) {
            Log.i(TAG, "Start periodic tracking");

            mAlarmTracking = new Alarm(new Alarm.AlarmReceiverCallback() {
                @Override
                public void onAlarmReceived(Context context, Intent intent) {
                    Log.i(TAG, "Alarm for periodic tracking is triggered");
                    synchronized (listeners) {
                        for (ITrackingListener listener : listeners) {
                            listener.onTrackingDetected();
                        }
                    }
                }});

            // The interval is converted from seconds to milliseconds, so 60 becomes 60000.
            mAlarmTracking.startRepeating(mContext, 0L, getParameters().getTimesInterval() * 1000, "com.miverel.esafeme.loneworker.ALARM_TRACKING");
        }

        if (getParameters().getDistanceInterval() > 0) {
            Log.i(TAG, "Start distance tracking");

            if (mLocationService != null) {
                mLocationService.addListener(this);
            }
        }
    }

    public void stop() {
        Log.i(TAG, "Stop tracking");

        if (mLocationService != null) {
            mLocationService.removeListener(this);
            // The service reference is dropped, so a later start() can re-arm only the alarm and
            // not distance tracking.
            mLocationService = null;
        }

        if (mAlarmTracking != null) {
            mAlarmTracking.cancel(mContext);
            mAlarmTracking = null;
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (mLastLocation == null) {
            // The first fix only sets the anchor and fires no event.
            mLastLocation = location;
        } else if (getParameters().getDistanceInterval() > 0) {
            float[] distance = {0};
            Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
            // The metre distance is truncated, then compared strictly. With an interval of 100, a
            // distance of 100.9 becomes 100 and fires nothing, while 101.2 fires and becomes the
            // new anchor.
            if ((int) distance[0] > getParameters().getDistanceInterval()) {
                mLastLocation = location;
                synchronized (listeners) {
                    for (ITrackingListener listener : listeners) {
                        listener.onTrackingDetected();
                    }
                }
            }
        }
    }

    //--------------------------------------------
    // Callback interface
    public interface ITrackingListener {
        public void onTrackingDetected();
    }
}
