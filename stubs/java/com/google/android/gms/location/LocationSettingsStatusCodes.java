// Stand-in for Google Play services location, which needs the Play services app (absent here): settings check status codes.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}
