// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here.
// The client connects at once. Product details come from a catalogue that only a test's or a
// run's own addProduct call fills. Every purchase flow answers USER_CANCELED unless a test's own
// payNextFlow call has made the next one pay; a paid purchase stays owned by the app until it is
// consumed, and buying an owned product again answers ITEM_ALREADY_OWNED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, ProductDetails> CATALOGUE = new LinkedHashMap<>();
    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();
    private static boolean sNextFlowPays = false;

    /** The console's part: puts a one-time product in the catalogue. */
    public static synchronized void addProduct(String productId, String title, String description,
                                               String formattedPrice, long priceAmountMicros) {
        CATALOGUE.put(productId, new ProductDetails(productId, ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros)));
    }

    /** The user's part, for a test's own call: the next purchase flow is paid. */
    public static synchronized void payNextFlow() {
        sNextFlowPays = true;
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Records nothing in this stub, while the real builder turns on pending-purchase support;
         * no purchase here is ever pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private List<Purchase> owned() {
        List<Purchase> list = OWNED.get(mContext);
        if (list == null) {
            list = new ArrayList<>();
            OWNED.put(mContext, list);
        }
        return list;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = CATALOGUE.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        boolean pays;
        synchronized (BillingClient.class) {
            pays = sNextFlowPays;
            sNextFlowPays = false;
        }
        // The listener hears the outcome before this method returns, unlike the real client, which
        // reports it later, after Google Play's purchase screen.
        if (!pays) {
            mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
            return result(BillingResponseCode.OK, "");
        }
        for (Purchase purchase : owned()) {
            if (purchase.getProducts().contains(productId)) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned"), null);
                return result(BillingResponseCode.OK, "");
            }
        }
        Purchase purchase = new Purchase(productId, params.getObfuscatedProfileId(), UUID.randomUUID().toString(),
                Purchase.PurchaseState.PURCHASED);
        owned().add(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        return result(BillingResponseCode.OK, "");
    }

    /**
     * params is ignored, so every owned purchase is listed; the real client lists only those of
     * the product type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                owned().remove(purchase);
                listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
                return;
            }
        }
        listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned"), params.getPurchaseToken());
    }
}
