// Stand-in for the AdColony SDK (an ad service): hears rewards.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
