// Stand-in for the AdColony SDK (an ad service): the zone a request was made for.
package com.adcolony.sdk;

public class AdColonyZone {
    AdColonyZone(String zoneId) {
    }
}
