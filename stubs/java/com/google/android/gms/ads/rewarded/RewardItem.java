// Stand-in for the Google Mobile Ads SDK, which is not served: a reward, which is never granted here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
