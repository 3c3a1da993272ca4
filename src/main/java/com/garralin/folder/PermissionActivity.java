package com.garralin.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garralin.folder.Utils.PermissionRequest;

import java.util.ArrayList;

/**
 * Screen without a view that PermissionRequest starts. It takes the request from
 * PermissionRequest's statics, asks for the permissions not yet granted (after showing the title
 * and message when the system advises an explanation), reports to the callback and finishes.
 */
public class PermissionActivity extends Activity {
    private PermissionRequest.PermissionCallback callback;
    /**
     * The permissions missing when the screen opened. When the request comes back empty, this list
     * is also reported as denied.
     */
    private final ArrayList<String> missing = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied at once, because the next new PermissionRequest() clears the statics.
        String[] permissions = PermissionRequest.permissions;
        callback = PermissionRequest.callback;

        boolean explain = false;
        // Below Android M, permissions are granted at install. Then missing stays empty and the
        // callback gets onGranted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                    // One permission that needs an explanation is enough to show the dialog for
                    // all of them.
                    explain |= shouldShowRequestPermissionRationale(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            finishWith(missing);
        } else if (explain && (PermissionRequest.title != null || PermissionRequest.message != null)) {
            // The dialog cannot be cancelled, so the only way out is OK, which makes the request.
            new AlertDialog.Builder(this)
                    .setTitle(PermissionRequest.title)
                    .setMessage(PermissionRequest.message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(missing.toArray(new String[0]), 1);
                        }
                    })
                    .show();
        } else {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes back empty; its permissions count as denied.
        ArrayList<String> denied = grantResults.length == 0 ? missing : new ArrayList<String>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // permissions and grantResults are matched by index.
                denied.add(permissions[i]);
            }
        }
        finishWith(denied);
    }

    private void finishWith(ArrayList<String> denied) {
        // Without a callback the screen only finishes.
        if (callback != null) {
            if (denied.isEmpty()) {
                callback.onGranted();
            } else {
                callback.onDenied(denied);
            }
        }
        finish();
    }
}
