// Stand-in for Google Play Billing (v3 API shape). No network; see BillingStandIn.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
