/*
 * Sets process-wide values at startup: screen density and width for MediaUtils, the wifi_only
 * preference, the thumbnail cache, and an AccountPhoto directory under the app's external files
 * directory. It also holds the Drive service and account name in static fields, which
 * setDriveAccount replaces together.
 */
package com.garralin.folder;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.google.api.services.drive.Drive;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.MediaItem;

import java.io.File;

public class JmApplication extends Application {
    public static Drive driveService = null;
    public static String accountName = null;
    public static boolean wifiOnly = false;

    private void createAccountPhotoDir() {
        File dir = this.getExternalFilesDir(null);
        // Without available external storage the directory is null, and accountPhotoDir is
        // cleared.
        if (dir != null) {
            dir = new File(dir.getAbsolutePath() + "/AccountPhoto");
            if (!dir.exists())
                dir.mkdirs();
            MediaUtils.accountPhotoDir = dir.getAbsolutePath();
        } else
            MediaUtils.accountPhotoDir = null;
    }

    public void setDriveAccount(Drive service, String account) {
        driveService = service;
        accountName = account;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        MediaUtils.density = metrics.density;

        MediaUtils.screenWidth = metrics.widthPixels;

        SharedPreferences preferences = MediaUtils.getPrefs(this);
        // Defaults to true when the preference was never saved.
        wifiOnly = preferences.getBoolean("wifi_only", true);

        MediaItem.initThumbnailCache(this);

        createAccountPhotoDir();
    }
}
