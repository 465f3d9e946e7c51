// Stand-in for Google Play services location, which needs the Play services app (absent here): the interval is used, the priority is ignored (GPS only).
package com.google.android.gms.location;

public class LocationRequest {
    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
