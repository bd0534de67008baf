// Stand-in for Facebook Audience Network 4.x (an ad service): banner heights.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90
}
