// Stand-in for the Play Billing client 3.x SkuDetails (not served here): the sku and its type.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    public SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
