// Stand-in for Google Play Billing, which is not served: a billing answer (only ever "unavailable" here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
