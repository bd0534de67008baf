package com.common.android.iap;

import com.android.billingclient.api.BillingClient;

/**
 * The store's answer to a billing request: its response code and message.
 */
public class IapResult {
    private final int response;
    private final String message;

    public IapResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only BillingResponseCode.OK counts as success; every other code, user cancel included,
        // is a failure.
        return response == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        return "IapResult: " + message + " (response: " + response + ")";
    }
}
