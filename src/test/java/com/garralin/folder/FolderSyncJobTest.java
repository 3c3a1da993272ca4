package com.garralin.folder;

import static com.garralin.folder.DriveRun.ME;
import static com.garralin.folder.DriveRun.app;
import static com.garralin.folder.DriveRun.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ScanRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderSyncJobTest {
    private FolderDao folders;

    @Before
    public void setUp() throws Exception {
        DriveRun.setUp(true);
        folders = new FolderDao(app());
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** J11: "sync" in the dialog after registering uploads local-only items and downloads Drive-only ones. */
    @Test
    public void syncNowFromTheRegisterDialogMirrorsBothWays() throws Exception {
        String driveFolder = put(ME, "root", "Photos", null);
        put(ME, driveFolder, "remote.txt", "from drive");
        put(ME, driveFolder, "dsub", null);
        ScanRecord folder = DriveRun.register("Photos", 0, driveFolder);
        DriveRun.write(folder.path + "/local.txt", "from phone");
        new java.io.File(folder.path + "/sub").mkdirs();

        FolderActivity activity = DriveRun.launchFolders();
        activity.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("folder_path", folder.path));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();                   // the dialog hands the click on through the looper
        DriveRun.folderSync(DriveRun.nextService("com.garralin.folder.FOLDER_SYNC_MANUAL"));

        Map<String, String> onDrive = DriveRun.driveChildren(driveFolder);
        assertTrue(onDrive.containsKey("local.txt"));
        assertTrue(onDrive.containsKey("sub"));
        assertEquals("from drive", new String(Files.readAllBytes(new java.io.File(folder.path, "remote.txt").toPath())));
        assertTrue(new java.io.File(folder.path, "dsub").isDirectory());
        ScanRecord after = folders.getFolderByPath(folder.path);
        assertEquals(-1, after.status);
        assertEquals(1, after.errorCode);
        assertTrue(after.downloadedBytes > 0);
        assertNotNull(DriveRun.broadcasts("com.garralin.folder.FOLDER_SYNC_UPDATE").get(0).getSerializableExtra("folder"));
    }
}
