package com.garralin.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ScanRecord;
import com.garralin.folder.database.SyncSchedule;
import com.garralin.folder.drive.DriveTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/** J5, J7, J8: registering a folder, editing its sync settings and its schedules, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    static final String ME = "me@gmail.com";

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp(ME);
        request(new DriveTask(6, ME, null, null));                           // the account set up (J4)
    }

    /** Runs ServiceRequest with the request as Android would: on its worker thread while the main looper turns. */
    static void request(DriveTask task) throws Exception {
        final Intent intent = new Intent("com.garralin.folder.REQUEST").putExtra("request", task);
        final ServiceRequest service = Robolectric.buildIntentService(ServiceRequest.class, intent).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(intent);
            }
        });
        worker.start();
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while ((worker.isAlive() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(service).getNextStartedService() != null);           // what it started in turn
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** Opens the screen that from started for result, as Android would. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return screen;
    }

    /** Hands the finished screen's result back to from. */
    static void back(Activity from, Activity done) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
            T found = find(((ViewGroup)v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The Folders screen, once its storage permission check has passed. */
    static FolderActivity startFolders() {
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(folders).getNextStartedActivity()).create();
        while (shadowOf(folders).getNextStartedService() != null);            // the syncs it starts with
        return folders;
    }

    @Test
    public void registerPickedFolderAsSaveSpaceWithScheduleOffersSync() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Photos");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "a.jpg")).close();
        FolderActivity folders = startFolders();
        folders.findViewById(R.id.fab_folder_open).performClick();
        IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        pick.intent.putExtra("folder", dir.getPath());                       // the user walked into Photos
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick.intent).setup().get();
        explorer.findViewById(R.id.btDone).performClick();
        back(folders, explorer);

        RegisterActivity register = open(folders, RegisterActivity.class);
        register.findViewById(R.id.rbSaveSpace).performClick();
        register.findViewById(R.id.btPeriod).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView periods = find(popup.getContentView(), ListView.class);
        periods.performItemClick(null, 3, 3);                                // 30 days
        register.findViewById(R.id.tvSyncInfoAdd).performClick();
        SyncTimeActivity time = open(register, SyncTimeActivity.class);
        time.findViewById(R.id.stBatteryCharging).performClick();
        time.findViewById(R.id.tvOk).performClick();
        back(register, time);
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);

        ScanRecord stored = new FolderDao(folders).getFolderByPath(dir.getPath());
        assertEquals(3, stored.depth);
        assertEquals(30L * 86400000L, stored.elapsedTime);
        assertEquals(ME, stored.album);
        ArrayList<SyncSchedule> schedules = new FolderDao(folders).getSyncInfos(dir.getPath(), ME);
        assertEquals(1, schedules.size());
        assertTrue(schedules.get(0).enabled);
        assertEquals("com.garralin.folder.FOLDER_SYNC", shadowOf(folders).getNextStartedService().getAction());
        assertNotNull(ShadowDialog.getLatestDialog());             // "sync now?"
    }
}
