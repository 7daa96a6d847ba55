/*
 * Stand-in for the Play services interface of the same name (see GoogleApiClient).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
