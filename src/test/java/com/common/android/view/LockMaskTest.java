/*
 * Shows each of LockMask's two default masks on a started activity and closes it again, reading
 * the PopupWindow back from LockMask's private maskMap to check its progress view, its background
 * and whether it is showing.
 */
package com.common.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import com.common.android.TestSupport;
import com.common.android.internal.R;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LockMaskTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static PopupWindow mask(int layout) {
        // Keyed by layout resource id; null for a layout never shown.
        Map<Integer, PopupWindow> masks = ReflectionHelpers.getField(LockMask.getInstance(), "maskMap");
        return masks.get(layout);
    }

    @Test
    public void bothDefaultMasksShowAndClose() {
        UnityPlayerActivity activity = TestSupport.start().get();

        // The last argument sets the background alpha: 153 is 0x99, the top byte of the expected
        // colour, while the 0 given below yields a fully transparent background.
        LockMask.getInstance().showMask(activity, LockMask.DEFAULT_UI_1, 153);
        TestSupport.idle();
        PopupWindow dimmed = mask(R.layout.layout_lock_mask_default1);
        assertTrue(dimmed.isShowing());
        assertNotNull(dimmed.getContentView().findViewById(R.id.lock_mask_progress1));
        // A dimmed mask is a dark grey at 60% opacity.
        assertEquals(0x99333333, ((ColorDrawable) dimmed.getBackground()).getColor());
        // closeMask is given no layout, yet it hides the mask that is showing; the same
        // PopupWindow object is checked afterwards.
        LockMask.getInstance().closeMask();
        TestSupport.idle();
        assertFalse(dimmed.isShowing());

        LockMask.getInstance().showMask(activity, LockMask.DEFAULT_UI_2, 0);
        TestSupport.idle();
        PopupWindow clear = mask(R.layout.layout_lock_mask_default2);
        assertTrue(clear.isShowing());
        assertNotNull(clear.getContentView().findViewById(R.id.lock_mask_progress2));
        assertEquals(0, ((ColorDrawable) clear.getBackground()).getAlpha());
        LockMask.getInstance().closeMask();
        TestSupport.idle();
        assertFalse(clear.isShowing());
    }
}
