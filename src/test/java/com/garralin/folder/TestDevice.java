package com.garralin.folder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.server.DriveServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * What a phone and Google give the app, put into Robolectric: a Google account on the device, the
 * granted permissions, the default account, and the Drive stand-in that the app's Drive address points at.
 */
public final class TestDevice {
    /**
     * Static so that tearDown can stop the server that setUp started; null between tests.
     */
    public static DriveServer drive;

    private TestDevice() {
    }

    public static void addAccount(String email) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
    }

    /** Adds the account, grants the permissions, makes it the default account and starts the Drive stand-in. */
    public static void setUp(String email) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        addAccount(email);
        ShadowPausedAsyncTask.overrideExecutor(DriveRun.POOL);    // a task just handed to the real pool is not yet seen as running
        // These are granted up front, so the screens find the permissions already given.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MediaUtils.getPrefs(app).edit().putString("default_account", email).apply();
        drive = new DriveServer();
        // The app's Drive address must point at this server before any screen or request builds a
        // client.
        SetupActivity.driveUrl = drive.start();
    }

    public static void tearDown() {
        // setUp may have failed before the server existed.
        if (drive != null)
            drive.stop();
        drive = null;
        SetupActivity.driveService = null;      // a cached client would reach this stopped stand-in in the next test
    }
}
