// Stand-in for Google Play Billing, which is not served: told that billing is unavailable.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
