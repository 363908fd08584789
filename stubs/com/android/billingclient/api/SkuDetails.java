// Stand-in for the Play Billing client 3.x SkuDetails (not served here): a sku that can be bought.
package com.android.billingclient.api;

public class SkuDetails {
}
