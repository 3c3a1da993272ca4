/*
 * Tests that PermissionActivity answers a pending PermissionRequest. A request with its callback
 * is built first, and the activity created afterwards picks it up and checks which permissions are
 * already held. If all are held, it calls onGranted and finishes at once; otherwise it asks only
 * for the missing ones and reports the denied ones when the answer arrives. Both callbacks write
 * into the shared result field, which the assertions read.
 */
package com.garralin.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.garralin.folder.Utils.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Stays null until a callback runs, so a null after create shows the activity is still waiting
     * for an answer.
     */
    private String result = null;

    private void request(String... permissions) {
        new PermissionRequest().setPermissions(permissions).setCallback(new PermissionRequest.PermissionCallback() {
            @Override
            public void onGranted() {
                result = "granted";
            }

            @Override
            public void onDenied(ArrayList<String> denied) {
                // ArrayList.toString gives the bracketed form, e.g. "denied
                // [android.permission.RECORD_AUDIO]", which the second test expects.
                result = "denied " + denied;
            }
        });
    }

    @Test
    public void grantedPermissionsCallOnGrantedAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        request(Manifest.permission.RECORD_AUDIO);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).create().get();
        assertEquals("granted", result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndDeniedOnesReported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        request(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).create().get();
        // GET_ACCOUNTS is already granted, so only the other two are asked, in the order they were
        // passed.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        assertNull(result);

        // The grant codes line up with asked by index: READ_EXTERNAL_STORAGE is granted and
        // RECORD_AUDIO denied, so only RECORD_AUDIO is reported.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied [" + Manifest.permission.RECORD_AUDIO + "]", result);
        assertTrue(activity.isFinishing());
    }
}
