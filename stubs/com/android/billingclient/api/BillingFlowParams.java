// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> mProductDetailsParamsList = new ArrayList<>();
    private String mObfuscatedProfileId;

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return mProductDetailsParamsList;
    }

    public String getObfuscatedProfileId() {
        return mObfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mParams.mProductDetailsParamsList.clear();
            mParams.mProductDetailsParamsList.addAll(productDetailsParamsList);
            return this;
        }

        /**
         * The account id is dropped in this stub, whereas the real builder keeps it with the
         * purchase flow.
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            mParams.mObfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetails mProductDetails;

        public ProductDetails getProductDetails() {
            return mProductDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams mParams = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                mParams.mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return mParams;
            }
        }
    }
}
