/*
 * Watches location updates and tells listeners when the device breaks a geofence rule. After
 * start() subscribes to the LocationService, each update is checked against up to five circular
 * areas from GeofenceParameters. Type 2 areas require the device to be inside at least one of
 * them, and type 1 areas forbid entering any of them. Each check returns 0 (rule kept), 1
 * (undetermined) or 2 (rule broken). A 2 notifies listeners once and sets a latch, which only a
 * later 0 clears, so readings that stay undetermined neither repeat nor clear an alert.
 */
package com.miverel.esafeme.loneworker.pti;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Only onLocationUpdated writes the two latches. Unlike the listener list, they are read and
 * written without a lock.
 */
public class Geofence implements LocationService.ILocationListener {
    private static final String TAG = Geofence.class.getSimpleName();

    public interface IGeofenceListener {
        void onGeofenceOutDetected();
        void onGeofenceInDetected();
    }

    private LocationService mLocationService = null;
    private GeofenceParameters mParameters = new GeofenceParameters();
    /**
     * Guarded by its own monitor in every method that touches it. Callbacks run while the lock is
     * held.
     */
    private final List<IGeofenceListener> listeners = new ArrayList<IGeofenceListener>();
    /**
     * True from the first type 1 violation until a check reports the device outside every type 1
     * area.
     */
    private boolean mGeofenceInIsInProgress;
    /**
     * True from the first type 2 violation until a check reports the device inside some type 2
     * area.
     */
    private boolean mGeofenceOutIsInProgress;

    public Geofence(LocationService locationService) {
        mLocationService = locationService;
    }

    /**
     * Returns the live object, not a copy. Changes made through it take effect on the next
     * location update, because both checks read mParameters each time.
     */
    public final GeofenceParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(IGeofenceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IGeofenceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Clearing both latches means a violation that is still ongoing notifies listeners again after
     * a restart.
     */
    public void start() {
        Log.i(TAG, "Start geofence");

        mGeofenceInIsInProgress = false;
        mGeofenceOutIsInProgress = false;

        if (mLocationService != null) {
            mLocationService.addListener(this);
        }
    }

    /**
     * Because the service reference is cleared here, a later start() on this instance only resets
     * the latches and subscribes to nothing.
     */
    public void stop() {
        Log.i(TAG, "Stop geofence");
        if (mLocationService != null) {
            mLocationService.removeListener(this);
            mLocationService = null;
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        // A null update is ignored and leaves both latches as they were.
        if (location == null)
            return;

        // Geofence Out detection
        int checkAreaOut = checkAreaOut(location);
        // Notification happens only on the transition into state 2. A result of 1 leaves the latch
        // untouched, so drifting through the undefined band never fires twice.
        if (checkAreaOut == 2) {
            // outside all the areas (should trigger alarm)
            if (mGeofenceOutIsInProgress == false) {
                mGeofenceOutIsInProgress = true;
                synchronized (listeners) {
                    for (IGeofenceListener l : listeners)
                        l.onGeofenceOutDetected();
                }
            }

        } else if (checkAreaOut == 0) {
            // inside at least one of the areas (ok)
            mGeofenceOutIsInProgress = false;
        }

        // Geofence In detection
        int checkAreaIn = checkAreaIn(location);
        // A result of 2 means the device is inside some type 1 area. This is checked independently
        // of the type 2 result above, so one update can fire both callbacks.
        if (checkAreaIn == 2) {
            // inside at least one of the areas (should trigger alarm)
            if (mGeofenceInIsInProgress == false) {
                mGeofenceInIsInProgress = true;
                synchronized (listeners) {
                    for (IGeofenceListener l : listeners)
                        l.onGeofenceInDetected();
                }
            }

        } else if (checkAreaIn == 0) {
            // outside all the areas (ok)
            mGeofenceInIsInProgress = false;
        }
    }

    /**
     * Each type 2 area is checked with a band of width undefArea on both sides of its radius. Take
     * radius 100 and undefArea 10: a truncated distance below 90 counts as in, above 110 counts as
     * out, and 90 to 110 counts as neither. An area is skipped when its radius is 0 or less, or
     * not larger than undefArea. For example, radius 10 with the minimum undefArea of 10 is never
     * evaluated.
     */
    private int checkAreaOut(Location location) {
        int nbDefinedArea = 0;
        int nbInArea = 0;
        int nbOutArea = 0;
        // One array is reused for every area. Each distanceBetween call overwrites element 0 with
        // the distance in meters before it is read.
        float[] distance = new float[1];
        distance[0] = 0;

        // area 1
        if ((mParameters.getArea1().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea1().getRadius())) {
            if (mParameters.getArea1().getType() == 2/*OUT*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea1().getLatitude(), mParameters.getArea1().getLongitude(), distance);
                // The cast truncates, so 89.9 m becomes 89 and counts as inside a 90 m limit.
                if ((int) distance[0] < (mParameters.getArea1().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea1().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 2
        if ((mParameters.getArea2().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea2().getRadius())) {
            if (mParameters.getArea2().getType() == 2/*OUT*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea2().getLatitude(), mParameters.getArea2().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea2().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea2().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 3
        if ((mParameters.getArea3().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea3().getRadius())) {
            if (mParameters.getArea3().getType() == 2/*OUT*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea3().getLatitude(), mParameters.getArea3().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea3().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea3().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 4
        if ((mParameters.getArea4().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea4().getRadius())) {
            if (mParameters.getArea4().getType() == 2/*OUT*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea4().getLatitude(), mParameters.getArea4().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea4().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea4().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 5
        if ((mParameters.getArea5().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea5().getRadius())) {
            if (mParameters.getArea5().getType() == 2/*OUT*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea5().getLatitude(), mParameters.getArea5().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea5().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea5().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }

        // Suppose there are two type 2 areas, one clearly out and one in the band. Then nbOutArea
        // is 1, nbInArea is 0 and nbDefinedArea is 2, so the result is 1. Only when every area is
        // clearly out does the result become 2.
        if (nbDefinedArea > 0) {
            if (nbDefinedArea == nbOutArea) {
                // outside all the areas (should trigger alarm)
                return 2;
            } else if (nbInArea > 0) {
                // inside at least one of the areas (ok)
                return 0;
            } else {
                // undefined
                return 1;
            }
        }

        // With no evaluable type 2 areas there is nothing to violate, so the result is 0.
        return 0;
    }

    /**
     * Uses the same per-area band test as checkAreaOut but only for type 1 areas, and the verdicts
     * are reversed. Being clearly inside any one area gives 2, and that takes priority over every
     * other count.
     */
    private int checkAreaIn(Location location) {
        int nbDefinedArea = 0;
        int nbInArea = 0;
        int nbOutArea = 0;
        float[] distance = new float[1];
        distance[0] = 0;

        // area 1
        if ((mParameters.getArea1().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea1().getRadius())) {
            if (mParameters.getArea1().getType() == 1/*IN*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea1().getLatitude(), mParameters.getArea1().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea1().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea1().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 2
        if ((mParameters.getArea2().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea2().getRadius())) {
            if (mParameters.getArea2().getType() == 1/*IN*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea2().getLatitude(), mParameters.getArea2().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea2().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea2().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 3
        if ((mParameters.getArea3().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea3().getRadius())) {
            if (mParameters.getArea3().getType() == 1/*IN*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea3().getLatitude(), mParameters.getArea3().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea3().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea3().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 4
        if ((mParameters.getArea4().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea4().getRadius())) {
            if (mParameters.getArea4().getType() == 1/*IN*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea4().getLatitude(), mParameters.getArea4().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea4().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea4().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }
        // area 5
        if ((mParameters.getArea5().getRadius() > 0) && (mParameters.getUndefArea() < mParameters.getArea5().getRadius())) {
            if (mParameters.getArea5().getType() == 1/*IN*/) {
                nbDefinedArea++;
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), mParameters.getArea5().getLatitude(), mParameters.getArea5().getLongitude(), distance);
                if ((int) distance[0] < (mParameters.getArea5().getRadius() - mParameters.getUndefArea())) {
                    nbInArea++;
                } else if ((int) distance[0] > (mParameters.getArea5().getRadius() + mParameters.getUndefArea())) {
                    nbOutArea++;
                }
            }
        }

        // Suppose there are three type 1 areas: two clearly out and one in the band. The result is
        // 1, not 0, because 0 needs every area to be clearly out.
        if (nbDefinedArea > 0) {
            if (nbInArea > 0) {
                // inside at least one of the areas (should trigger alarm)
                return 2;
            } else if (nbDefinedArea == nbOutArea) {
                // outside all the areas (ok)
                return 0;
            } else {
                // undefined
                return 1;
            }
        }

        return 0;
    }
}
