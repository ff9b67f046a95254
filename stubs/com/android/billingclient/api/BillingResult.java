// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here.
package com.android.billingclient.api;

public final class BillingResult {
    private int mResponseCode;
    private String mDebugMessage = "";

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            mResult.mDebugMessage = debugMessage;
            return this;
        }

        /**
         * Returns the builder's single instance, which later setter calls still change; Play
         * Billing builds a new result on each call.
         */
        public BillingResult build() {
            return mResult;
        }
    }
}
