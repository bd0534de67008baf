package com.common.android.analyticscenter.utils;

/**
 * The engine the app runs on, as the start sets it: 1, 2, or 4 for Unity.
 */
public class AppPlateform {
    /**
     * It is 0 until setPlateform runs, and 0 is none of the engine codes.
     */
    private static int plateform = 0;

    public static void setPlateform(int plateform) {
        AppPlateform.plateform = plateform;
    }

    public static int getPlateform() {
        return plateform;
    }
}
