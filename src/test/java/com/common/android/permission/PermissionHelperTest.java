/*
 * Checks that permission results and a return from the settings screen reach PermissionHelper
 * through the game activity, and that a fragment added to that activity still receives the result
 * of its own request. kept reads the helper's private results map by reflection.
 */
package com.common.android.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.common.android.TestSupport;
import com.selratra.mermaid_high_school.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Returns the grant state the helper stored for one permission.
     */
    private static int kept(PermissionHelper helper, String permission) {
        Map<String, Integer> results = ReflectionHelpers.getField(helper, "results");
        return results.get(permission);
    }

    @Test
    public void permissionAndActivityResultsReachTheHelper() {
        UnityPlayerActivity activity = TestSupport.start().get();
        PermissionHelper helper = PermissionHelper.getInstance();

        // A denial under request code 7 is stored in the helper.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.PERMISSION_DENIED, kept(helper, Manifest.permission.CAMERA));

        // The user grants it in the settings screen; coming back re-reads it from the top activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Returning from the settings screen under the same code 7 makes the helper store the now
        // granted state.
        activity.startActivityForResult(settings, 7);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(PackageManager.PERMISSION_GRANTED, kept(helper, Manifest.permission.CAMERA));
        assertTrue(helper.checkPermissionsGranted(7));

        // After the permission is denied again, with no new result delivered, the check reports
        // false, so checkPermissionsGranted follows the current permission state rather than only
        // the stored one.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(helper.checkPermissionsGranted(7));
    }

    /** A fragment of the game's activity that asks for a permission itself. */
    public static class AskingFragment extends Fragment {
        int[] grants;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            grants = grantResults;
        }
    }

    @Test
    public void aFragmentGetsTheResultOfItsOwnRequest() {
        UnityPlayerActivity activity = TestSupport.start().get();
        AskingFragment fragment = new AskingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();

        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        // The activity sees a request code that the support library derives from 3, so the test
        // reads that code back instead of passing 3.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Passes only if the activity hands the result on to the fragment that asked for it.
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, fragment.grants);
    }
}
