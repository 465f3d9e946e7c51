// Stand-in for Google Play Billing, which is not served: a purchase; none is ever made here, so nothing builds one.
package com.android.billingclient.api;

import java.util.ArrayList;

public abstract class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public abstract String getOrderId();

    public abstract long getPurchaseTime();

    public abstract String getSignature();

    public abstract String getDeveloperPayload();

    public abstract String getPurchaseToken();

    public abstract String getPackageName();

    public abstract int getPurchaseState();

    public abstract AccountIdentifiers getAccountIdentifiers();

    public abstract ArrayList<String> getSkus();

    public abstract boolean isAcknowledged();
}
