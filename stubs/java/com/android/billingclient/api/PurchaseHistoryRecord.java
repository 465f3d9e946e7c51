// Stand-in for Google Play Billing, which is not served: a past purchase; the history here is always empty.
package com.android.billingclient.api;

public abstract class PurchaseHistoryRecord {
}
