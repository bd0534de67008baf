package com.common.android.ads;

/**
 * Why an ad failed, as reported to AdsListener.onAdsFailed.
 */
public enum AdsErrorCode {
    /**
     * Any new code added here reaches every AdsListener.onAdsFailed implementation.
     */
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    UNSPECIFIED,
    VIDEO_PLAYBACK_ERROR
}
