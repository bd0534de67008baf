package com.selratra.mermaid_high_school;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: Robolectric, the Android host here, launches UnityPlayerActivity as a device would,
 * lets the app's start-up work run, then shuts it down; the log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long RUN_MILLIS = 12000;

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup().windowFocusChanged(true);
        // Each step sleeps real time and runs 100 ms of looper time. Work on other threads and
        // delayed main-thread tasks both get 12 seconds in all.
        for (long waited = 0; waited < RUN_MILLIS; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        controller.pause().stop().destroy();
        // A last idle runs what destroy posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
