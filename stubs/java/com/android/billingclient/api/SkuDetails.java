// Stand-in for Google Play Billing, which is not served: a product's details; the product list here is always empty.
package com.android.billingclient.api;

public abstract class SkuDetails {
    public abstract String getSku();
}
