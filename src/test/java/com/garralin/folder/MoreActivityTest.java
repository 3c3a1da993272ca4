package com.garralin.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garralin.folder.UserSteps.background;
import static com.garralin.folder.UserSteps.typeAndConfirm;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.ScanRecord;
import com.garralin.folder.drive.DriveTask;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    private static final String EMAIL = "me@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FolderDao dao = new FolderDao(app);
    private java.io.File dir;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp(EMAIL);
        dir = new java.io.File(app.getExternalFilesDir(null), "Photos");
        dir.mkdirs();
        ScanRecord folder = new ScanRecord();
        folder.name = "Photos";
        folder.path = dir.getAbsolutePath();
        folder.album = EMAIL;
        dao.insertFolder(folder);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** Opens the menu as FolderActivity (type 0) or ItemActivity (type 1, with an item) does and taps a row. */
    private Activity tap(MediaItem item, int id) {
        Intent intent = new Intent(app, MoreActivity.class).putExtra("folder_path", dir.getAbsolutePath());
        intent.putExtra("type", item == null ? 0 : 1).putExtra("dfile", item);
        Activity activity = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
        View row = activity.findViewById(id);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        return activity;
    }

    private static int menu(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("menu", -1);
    }

    private ScanRecord row() {
        return dao.getFolderByPath(dir.getAbsolutePath());
    }

    @Test
    public void folderMenuMarksTheFolderRow() {
        assertEquals(2, menu(tap(null, R.id.moreBookmark)));
        assertTrue(row().active);
        assertEquals(2, menu(tap(null, R.id.moreColor)));
        assertEquals(app.getResources().getColor(R.color.colorPieChart0), row().stateTag);
        tap(null, R.id.moreColor);
        assertEquals(app.getResources().getColor(R.color.colorPieChart1), row().stateTag);
        assertEquals(2, menu(tap(null, R.id.morePlay)));
        assertTrue(row().done);

        // rename: a taken name is refused, a free one renames the directory and the row
        new java.io.File(dir.getParentFile(), "Taken").mkdirs();
        Activity activity = tap(null, R.id.moreRename);
        typeAndConfirm("Taken");
        assertFalse(activity.isFinishing());
        typeAndConfirm("Pictures");
        assertEquals(2, menu(activity));
        assertNull(row());
        java.io.File renamed = new java.io.File(dir.getParentFile(), "Pictures");
        assertTrue(renamed.isDirectory());
        assertEquals("Pictures", dao.getFolderByPath(renamed.getAbsolutePath()).name);

        dir = renamed;
        assertEquals(2, menu(tap(null, R.id.moreDelete)));
        assertNull(row());
        assertTrue(renamed.isDirectory());  // only the registration goes
    }

    @Test
    public void itemMenuReturnsTransfersAndSendsDriveRequests() {
        MediaItem driveOnly = new MediaItem();
        driveOnly.dbKey = "f1";
        driveOnly.name = "a.jpg";
        assertEquals(0, menu(tap(driveOnly, R.id.moreDownload)));
        MediaItem local = new MediaItem(new java.io.File(dir, "b.jpg"));
        Activity activity = tap(local, R.id.moreUpload);
        assertEquals(1, menu(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.moreDriveDelete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.moreBookmark).getVisibility());

        assertEquals(2, menu(tap(driveOnly, R.id.moreDriveDelete)));
        DriveTask sent = sentRequest();
        assertEquals(3, sent.type);
        assertEquals(EMAIL, sent.accountId);
        assertEquals("f1", sent.remoteId);

        tap(driveOnly, R.id.moreDriveRename);
        typeAndConfirm("c.jpg");
        sent = sentRequest();
        assertEquals(10, sent.type);
        assertEquals("f1", sent.remoteId);
        assertEquals("c.jpg", sent.localPath);
    }

    private DriveTask sentRequest() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceRequest.class.getName(), service.getComponent().getClassName());
        assertEquals("com.garralin.folder.REQUEST", service.getAction());
        return (DriveTask) service.getSerializableExtra("request");
    }

    @Test
    public void driveRenameAndDeleteReportTheirResult() throws Exception {
        MediaUtils.getPrefs(app).edit().putBoolean("app_started", true).apply();
        final File created = background(new Callable<File>() {
            public File call() throws Exception {
                SetupActivity.initDrive(app, EMAIL, false);
                return SetupActivity.driveService.files().create(new File().setName("a.jpg")).execute();
            }
        });
        shadowOf(app).clearStartedServices();
        MediaItem item = new MediaItem();
        item.dbKey = created.getId();
        item.name = "a.jpg";

        tap(item, R.id.moreDriveRename);
        typeAndConfirm("c.jpg");
        assertEquals(1, runRequest());
        assertEquals("c.jpg", driveFile(created.getId()).getName());

        tap(item, R.id.moreDriveDelete);
        assertEquals(1, runRequest());
        tap(item, R.id.moreDriveDelete);
        assertEquals(12, runRequest());  // gone now: "no such file on Drive"
    }

    private File driveFile(final String id) throws Exception {
        return background(new Callable<File>() {
            public File call() throws Exception {
                return SetupActivity.driveService.files().get(id).execute();
            }
        });
    }

    /** Runs the request MoreActivity sent through ServiceRequest and returns the REQUEST_DONE result. */
    private int runRequest() throws Exception {
        final Intent service = shadowOf(app).getNextStartedService();
        final int[] result = {Integer.MIN_VALUE};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getIntExtra("result", -1);
            }
        };
        app.registerReceiver(receiver, new IntentFilter("com.garralin.folder.REQUEST_DONE"));
        final ServiceRequest serviceRequest = Robolectric.buildIntentService(ServiceRequest.class, service).create().get();
        background(new Callable<Object>() {
            public Object call() {
                serviceRequest.onHandleIntent(service);
                return null;
            }
        });
        for (long end = System.currentTimeMillis() + 10000; result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        app.unregisterReceiver(receiver);
        return result[0];
    }
}
