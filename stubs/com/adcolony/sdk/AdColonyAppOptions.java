// Stand-in for the AdColony SDK (an ad service): app options, none set.
package com.adcolony.sdk;

public class AdColonyAppOptions {
}
