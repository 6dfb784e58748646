// Stand-in for Google Play Billing's client (v3 API shape), answering from BillingStandIn.
// The connection comes up; nothing is paid unless a test's own call set it. No network.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the library's builder, which rejects a missing listener or a missing
         * enablePendingPurchases call, this stub checks neither; instead it throws when
         * BillingStandIn.unavailable is set.
         */
        public BillingClient build() {
            if (BillingStandIn.unavailable) {
                throw new IllegalStateException("Billing service unavailable");
            }
            return new StandInClient(listener);
        }
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    private static final class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private boolean ready = false;

        StandInClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Ready turns true at once and setup always reports OK; the library first connects to
            // the store service and can report an error code.
            ready = true;
            BillingStandIn.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            boolean paid = BillingStandIn.nextFlowPaid;
            BillingStandIn.nextFlowPaid = false;
            if (!paid) {
                BillingStandIn.post(() -> listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(BillingStandIn.newPurchase(params.skuDetails.getSku(), params.accountId, params.profileId));
                BillingStandIn.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
            }
            return new BillingResult(BillingResponseCode.OK, "");
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            String token = params.purchaseToken;
            boolean issued = BillingStandIn.issuedTokens.remove(token);
            if (issued) {
                BillingStandIn.owned.removeIf(p -> p.getPurchaseToken().equals(token));
            }
            BillingResult result = issued ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            BillingStandIn.post(() -> consumeListener.onConsumeResponse(result, token));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                SkuDetails details = BillingStandIn.skus.get(sku);
                if (details != null) { found.add(details); }
            }
            BillingStandIn.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(new ArrayList<>(BillingStandIn.owned));
        }
    }
}
