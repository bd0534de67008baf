// Stand-in for the AdColony SDK (an ad service): ad options, none set.
package com.adcolony.sdk;

public class AdColonyAdOptions {
}
