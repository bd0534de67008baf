// Stand-in for Google Mobile Ads 11.8 (an ad service): the reward a rewarded video grants.
package com.google.android.gms.ads.reward;

public final class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
