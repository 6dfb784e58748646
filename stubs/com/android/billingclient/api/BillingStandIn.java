// Stand-in for Google Play Billing: the state of the fake store. It answers unpaid. Only a test's
// own call registers SKU details, makes the next billing flow paid, adds owned purchases or makes
// the billing service unavailable. It never reaches a network.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingStandIn {
    static final Map<String, SkuDetails> skus = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final Set<String> issuedTokens = new HashSet<>();
    static boolean nextFlowPaid = false;
    static boolean unavailable = false;
    private static int counter = 0;

    private BillingStandIn() { }

    /** Test call: the store knows this SKU. */
    public static void registerSku(String sku, String title, String price) {
        try {
            JSONObject json = new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("title", title).put("price", price);
            skus.put(sku, new SkuDetails(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test call: the next billing flow is paid instead of cancelled. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** Test call: the user already owns an unconsumed purchase of this SKU. */
    public static Purchase addOwnedPurchase(String sku) {
        Purchase purchase = newPurchase(sku, "", "");
        owned.add(purchase);
        return purchase;
    }

    /** Test call: building a billing client fails, as without a store app. */
    public static void setUnavailable(boolean value) {
        unavailable = value;
    }

    public static void reset() {
        skus.clear();
        owned.clear();
        issuedTokens.clear();
        nextFlowPaid = false;
        unavailable = false;
    }

    static Purchase newPurchase(String sku, String accountId, String profileId) {
        counter++;
        String token = "token-" + counter + "-" + sku;
        issuedTokens.add(token);
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + counter).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token).put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId);
            // The signature is a plain label here; Play Billing gives one its public key verifies.
            return new Purchase(json.toString(), "signature-" + token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replies come later on the main thread, as from the store service. */
    static void post(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }
}
