// Stand-in for Facebook Audience Network 4.x (an ad service): any ad.
package com.facebook.ads;

public interface Ad {
}
