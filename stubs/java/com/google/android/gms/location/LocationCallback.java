// Stand-in for Google Play services location, which needs the Play services app (absent here): receives the fixes.
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
