/*
 * Holds the ad unit ids of one vendor and that vendor's app id. The first id given to addAdUnits
 * fixes the vendor, and later ids that matchVendor maps to another vendor are ignored. Empty or
 * repeated ad units are skipped, so each unit is stored once.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardAdUnitEntry extends AdUnitEntry {

    private int vendor = -1;
    private String appId = null;

    private List<AdUnitEntry> adUnits = new ArrayList<>();

    @Override
    public int getVendor() {
        return vendor;
    }

    @Override
    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        // Empty input leaves the app id unchanged. A value with a recognised vendor is parsed;
        // anything else is stored as given.
        if(!TextUtils.isEmpty(appId)) {
            if(matchVendor(appId) != -1){
                this.appId = paraseForAppID(appId);
            } else {
                this.appId = appId;
            }
        }
    }

    public List<AdUnitEntry> getAdUnits() {
        return adUnits;
    }

    public void addAdUnits(String vendor_adunitId) {
        int tmpVendor = matchVendor(vendor_adunitId);
        if(getVendor() == -1 || getVendor() == tmpVendor){

            if(getVendor() == -1){
                setVendor(tmpVendor);
            }

            String adunit = paraseForAdID(vendor_adunitId);
            if(!TextUtils.isEmpty(adunit) && !exists(adunit)) {
                AdUnitEntry tmp = new AdUnitEntry();
                tmp.setVendor(getVendor());
                tmp.setAdUnitId(adunit);
                // Indexes start at 1: the first stored unit gets 1, the second gets 2.
                tmp.setIndex(adUnits.size() + 1);

                adUnits.add(tmp);
            }
        }
    }

    private boolean exists(String adunit) {
        boolean r = false;
        for(AdUnitEntry adUnitEntry : adUnits){
            if(adUnitEntry.getAdUnitId() != null && adUnitEntry.getAdUnitId().equals(adunit)){
                r = true;
                break;
            }
        }
        return r;
    }
}
