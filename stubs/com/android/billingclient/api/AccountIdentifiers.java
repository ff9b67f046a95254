// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String mObfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        mObfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return mObfuscatedProfileId;
    }
}
