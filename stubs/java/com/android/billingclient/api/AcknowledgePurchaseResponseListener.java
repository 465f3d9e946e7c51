// Stand-in for Google Play Billing, which is not served: a billing answer (only ever "unavailable" here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
