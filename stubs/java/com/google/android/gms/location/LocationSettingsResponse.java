// Stand-in for Google Play services location, which needs the Play services app (absent here): a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
