/*
 * Thin wrapper over the Play billing client. Construction only stores the context.
 * onStartSetupBilling builds the client with this object as purchase listener, connects it, and
 * turns the setup result into an IapResult for the listener. Purchase updates and disconnects are
 * only logged.
 */
package com.common.android.iap;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects the app to the store's billing service through the Play billing client and reports the
 * setup result to the setup listener.
 */
public class IAPHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IAPHelper";

    private final Context context;
    private String publicKey;
    private OnSetupListener setupListener;
    private BillingClient billingClient;

    public IAPHelper(Context context) {
        this.context = context;
    }

    /**
     * The app's licence key, kept for checking purchases.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * The listener is read when the setup callback arrives, so it must be set before then or the
     * result is only logged.
     */
    public void setSetupBillingListener(OnSetupListener listener) {
        setupListener = listener;
    }

    public void onStartSetupBilling() {
        // Each call builds and connects a new client and replaces the stored reference.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IapResult result = new IapResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
                Log.i(TAG, "billing setup finished: " + result);
                if (setupListener != null) {
                    setupListener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is tried here; a fresh setup means calling onStartSetupBilling
                // again.
                Log.i(TAG, "billing service disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "purchases updated: " + billingResult.getResponseCode());
    }
}
