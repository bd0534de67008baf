// Stand-in for the AdColony SDK (an ad service): the zone a request was made for.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "AdColonyZone " + zoneId;
    }
}
