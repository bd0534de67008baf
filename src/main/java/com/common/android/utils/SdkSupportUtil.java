/*
 * Exposes a fixed SDK version string, with a label prefixed by getVersion.
 */
package com.common.android.utils;

public class SdkSupportUtil {
    public static String SDK_VERSION = "sdk_support-android-lib-v2.3.13";


    public static String getVersion() {
        return "SdkSupportSDK:" + SDK_VERSION;
    }
}
