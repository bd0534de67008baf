package com.common.android.iap;

/**
 * Hears how the billing setup ended.
 */
public interface OnSetupListener {
    /**
     * This is called on success and on failure alike, so check result.isSuccess().
     */
    void onIabSetupFinished(IapResult result);
}
