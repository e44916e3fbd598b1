// Stand-in for the Play billing client (no store here).
package com.android.billingclient.api;

public class SkuDetails {
    SkuDetails() {
    }
}
