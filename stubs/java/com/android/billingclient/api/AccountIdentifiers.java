// Stand-in for Google Play Billing, which is not served: the account a purchase belongs to (no purchase exists here).
package com.android.billingclient.api;

public abstract class AccountIdentifiers {
}
