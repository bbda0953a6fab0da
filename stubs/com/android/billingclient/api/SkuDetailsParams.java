// Stand-in for Play Billing 1.x SkuDetailsParams: which products' details to ask the store for.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skus;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skus;
    }

    public String getSkuType() {
        return skuType;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
