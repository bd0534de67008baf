package com.common.android.analyticscenter.utils;

/**
 * Hears the advertising id once AndriodUUIDHelper has fetched it; it may be null.
 */
public interface AndroidUUIDListener {
    /**
     * This may be called with null, so check strMd5GAID before using it.
     */
    void onGetGAIDFinish(String strMd5GAID);
}
