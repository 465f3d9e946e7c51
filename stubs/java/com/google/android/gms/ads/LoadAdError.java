// Stand-in for the Google Mobile Ads SDK, which is not served: the error every ad load gets here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
