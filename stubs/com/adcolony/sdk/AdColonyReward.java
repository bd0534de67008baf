// Stand-in for the AdColony SDK (an ad service): the reward granted after a video.
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneId;
    private final String name;
    private final int amount;
    private final boolean success;

    AdColonyReward(String zoneId, String name, int amount, boolean success) {
        this.zoneId = zoneId;
        this.name = name;
        this.amount = amount;
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    public String getRewardName() {
        return name;
    }

    public int getRewardAmount() {
        return amount;
    }

    public String getZoneID() {
        return zoneId;
    }
}
