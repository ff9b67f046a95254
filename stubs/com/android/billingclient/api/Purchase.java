// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mProductId;
    private final AccountIdentifiers mAccountIdentifiers;
    private final String mPurchaseToken;
    private final int mPurchaseState;

    /**
     * Built from the given fields, unlike Play Billing, whose Purchase is parsed from the purchase
     * JSON and its signature.
     */
    public Purchase(String productId, String obfuscatedProfileId, String purchaseToken, int purchaseState) {
        mProductId = productId;
        mAccountIdentifiers = new AccountIdentifiers(obfuscatedProfileId);
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return mAccountIdentifiers;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
