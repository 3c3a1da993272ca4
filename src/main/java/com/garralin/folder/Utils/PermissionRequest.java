/*
 * Builder for a permission request whose permissions, title, message and callback are static
 * fields, so every instance shares one set of values and each new instance clears them. request
 * starts PermissionActivity with an intent that carries no extras, so the request's values stay
 * only in these static fields. When no permissions are set it only calls Logger.logError, whose
 * body is empty.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.content.Intent;

import com.garralin.folder.PermissionActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class PermissionRequest implements Serializable {
    public static String[] permissions = null;
    public static String title = null;
    public static String message = null;
    public static PermissionCallback callback = null;

    public PermissionRequest() {
        permissions = null;
        title = null;
        message = null;
        callback = null;
    }

    public PermissionRequest setCallback(PermissionCallback callback) {
        // this.callback writes the shared static field, as all the setters do.
        this.callback = callback;
        return this;
    }

    public PermissionRequest setTitleAndMessage(String title, String message) {
        this.title = title;
        this.message = message;
        return this;
    }

    public PermissionRequest setPermissions(String ...permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(Context context) {
        if(permissions != null) {
            Intent intent = new Intent(context, PermissionActivity.class);
            context.startActivity(intent);
        }
        else {
            Logger.logError("JmPermission", "permission 설정 오류로 인해 권한 요청 안함");
        }
    }

    public interface PermissionCallback {
        public void onGranted();
        public void onDenied(ArrayList<String> deniedPermissions);
    }
}
