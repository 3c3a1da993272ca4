/*
 * Exercises MoreActivity, the menu for a registered folder or for one item, by building it
 * directly with a folder path, a type and an optional MediaItem. Each test taps one entry and
 * reads the "menu" extra it returns. Folder entries change the folder row in FolderDao. Item
 * entries either return a code to the caller or start a service that carries a DriveTask. The
 * longer tests run those requests through DriveRun and check the REQUEST_DONE result, the Drive
 * side and ItemActivity's list.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ShareAccount;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;
import com.garralin.folder.drive.DriveTask;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The more menu of a folder (FolderActivity, type 0) and of an item (ItemActivity, type 1). */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    private static final String EMAIL = "me@example.com";
    /**
     * Second account, given a read share on Trips in the rename test.
     */
    private static final String FRIEND = "friend@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FolderDao dao = new FolderDao(app);
    /**
     * Spelled java.io.File because File here is the Drive model class.
     */
    private java.io.File dir;

    @Before
    public void setUp() throws Exception {
        DriveRun.setUp(true);
        dir = new java.io.File(app.getExternalFilesDir(null), "Photos");
        dir.mkdirs();
        Folder folder = new Folder();
        folder.path = dir.getAbsolutePath();
        folder.account = EMAIL;
        // Photos is registered with only path and account set; the folder tests read this row back
        // by path.
        dao.insertFolder(folder);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    private Activity tap(MediaItem item, int id) {
        // type is 0 for a folder menu when item is null and 1 otherwise; dfile carries the item or
        // null.
        Intent intent = new Intent(app, MoreActivity.class).putExtra("folder_path", dir.getAbsolutePath())
                .putExtra("type", item == null ? 0 : 1).putExtra("dfile", item);
        Activity activity = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
        // Fails if the entry is hidden for this kind of menu, before clicking it.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(id).performClick();
        return activity;
    }

    /**
     * Requires the menu to have finished with RESULT_OK; returns its menu extra, or -1 when
     * absent.
     */
    private static int menu(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("menu", -1);
    }

    private Folder row() {
        return dao.getFolderByPath(dir.getAbsolutePath());
    }

    /**
     * A Drive item with only an id and a name, and no local path.
     */
    private static MediaItem driveItem(String id) {
        MediaItem item = new MediaItem();
        item.fileId = id;
        item.name = "a.jpg";
        return item;
    }

    @Test
    public void folderMenuMarksTheFolderRow() {
        // Folder entries return 2 and save their change on the row.
        assertEquals(2, menu(tap(null, R.id.moreBookmark)));
        assertTrue(row().bookmarked);
        // Each colour tap moves to the next pie chart colour: the first gives 0, the second 1.
        assertEquals(2, menu(tap(null, R.id.moreColor)));
        assertEquals(app.getResources().getColor(R.color.colorPieChart0), row().color);
        tap(null, R.id.moreColor);
        assertEquals(app.getResources().getColor(R.color.colorPieChart1), row().color);
        assertEquals(2, menu(tap(null, R.id.morePlay)));
        assertTrue(row().playable);

        new java.io.File(dir.getParentFile(), "Taken").mkdirs();
        // Renaming to an existing sibling keeps the menu open; a free name finishes it and moves
        // the row, so the old path finds nothing.
        Activity activity = tap(null, R.id.moreRename);
        answer("Taken");
        assertFalse(activity.isFinishing());
        answer("Pictures");
        assertEquals(2, menu(activity));
        assertNull(row());
        dir = new java.io.File(dir.getParentFile(), "Pictures");
        assertEquals("Pictures", row().name);

        // A schedule on the folder is removed with the row by the delete entry.
        SyncSchedule schedule = new SyncSchedule();
        schedule.folderPath = dir.getAbsolutePath();
        schedule.email = EMAIL;
        dao.insertSyncInfo(schedule);
        assertEquals(2, menu(tap(null, R.id.moreDelete)));
        assertNull(row());
        assertEquals(0, dao.countSyncInfos(dir.getAbsolutePath(), EMAIL));
        assertTrue(dir.isDirectory());  // only the registration goes
    }

    @Test
    public void itemMenuReturnsTransfersAndSendsDriveRequests() {
        // Download returns 0 and upload 1; a local item's menu hides Drive delete and bookmark.
        assertEquals(0, menu(tap(driveItem("f1"), R.id.moreDownload)));
        Activity activity = tap(new MediaItem(new java.io.File(dir, "b.jpg")), R.id.moreUpload);
        assertEquals(1, menu(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.moreDriveDelete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.moreBookmark).getVisibility());

        // Drive delete returns 2 and starts a service whose request is a DriveTask of type 3 for
        // EMAIL and f1.
        assertEquals(2, menu(tap(driveItem("f1"), R.id.moreDriveDelete)));
        DriveTask sent = (DriveTask) shadowOf(app).getNextStartedService().getSerializableExtra("request");
        assertEquals(3, sent.type);
        assertEquals(EMAIL, sent.accountId);
        assertEquals("f1", sent.remoteId);
        // Drive rename sends type 10 with the new name in localPath.
        tap(driveItem("f1"), R.id.moreDriveRename);
        answer("c.jpg");
        sent = (DriveTask) shadowOf(app).getNextStartedService().getSerializableExtra("request");
        assertEquals(10, sent.type);
        assertEquals("f1", sent.remoteId);
        assertEquals("c.jpg", sent.localPath);
    }

    @Test
    public void driveRenameAndDeleteReportTheirResult() throws Exception {
        MediaUtils.getPrefs(app).edit().putBoolean("app_started", true).apply();
        // Drive setup and the create call run through UserSteps.background rather than directly on
        // the test thread.
        File created = background(() -> {
            SetupActivity.initDrive(app, EMAIL, false);
            return SetupActivity.driveService.files().create(new File().setName("a.jpg")).execute();
        });
        // Drops the services started so far, so the next one taken is the menu's request.
        shadowOf(app).clearStartedServices();
        MediaItem item = driveItem(created.getId());

        tap(item, R.id.moreDriveRename);
        answer("c.jpg");
        // The rename reports 1, and Drive then returns the new name.
        assertEquals(1, runRequest());
        assertEquals("c.jpg", background(() -> SetupActivity.driveService.files().get(item.fileId).execute()).getName());
        tap(item, R.id.moreDriveDelete);
        assertEquals(1, runRequest());
        // Deleting the same id twice: the first reports 1, the second 12.
        tap(item, R.id.moreDriveDelete);
        assertEquals(12, runRequest());  // gone now: "no such file on Drive"
    }

    /** A folder renamed from its menu keeps its items, schedule and shares; a Drive rename shows in its list. */
    @Test
    public void renamedFolderKeepsItsItemsScheduleAndSharesAndShowsADriveRename() throws Exception {
        Folder trips = DriveRun.register("Trips", 1, "");              // shared with a friend to read
        dir = new java.io.File(trips.path);
        write(new java.io.File(dir, "local.txt"), "phone bytes");
        // FRIEND gets a share on the Trips path with permission value 0.
        dao.insertShareAccount(new ShareAccount(FRIEND, "", "", trips.path, 0));
        SyncSchedule schedule = new SyncSchedule();
        schedule.folderPath = trips.path;
        schedule.email = EMAIL;
        dao.insertSyncInfo(schedule);
        // Each DriveRun.request runs one DriveTask and returns its result; all steps before the
        // rename expect 1.
        assertEquals(1, DriveRun.request(new DriveTask(7, EMAIL, trips.path, null)));
        String id = row().folderId;
        DriveRun.put(EMAIL, id, "drive.txt", "drive bytes");
        // both.txt goes to Drive and is then downloaded, so it exists both locally and on Drive.
        String both = DriveRun.put(EMAIL, id, "both.txt", "both bytes");           // downloaded below
        assertEquals(1, DriveRun.request(new DriveTask(4, EMAIL, null, null)));
        assertEquals(1, DriveRun.request(new DriveTask(1, EMAIL, both, trips.path)));

        tap(null, R.id.moreRename);
        answer("Sketches");
        dir = new java.io.File(dir.getParentFile(), "Sketches");
        // The schedule follows the folder to the new path, and a request on that path still
        // returns 1.
        assertEquals(1, dao.countSyncInfos(dir.getAbsolutePath(), EMAIL));
        assertEquals(1, DriveRun.request(new DriveTask(7, EMAIL, dir.getAbsolutePath(), null)));
        // The friend still sees the Drive folder as Trips, so only the local name changed.
        assertEquals("Trips", DriveRun.client(FRIEND).files().get(id).execute().getName());   // still shared
        ItemActivity items = open(ItemActivity.class, new Intent().putExtra("folder_path", dir.getAbsolutePath())).get();
        RecyclerView list = items.findViewById(R.id.rvItem);
        // Drive-only, shared and local-only files are merged and listed by name.
        assertEquals(Arrays.asList("both.txt", "drive.txt", "local.txt"), rows(list));

        // The Drive rename goes out as a REQUEST service; once it returns 1, the list shows
        // trip.txt in name order.
        more(items, list, "drive.txt", R.id.moreDriveRename);
        answer("trip.txt");
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        assertEquals(Arrays.asList("both.txt", "local.txt", "trip.txt"), rows(list));
        more(items, list, "trip.txt", R.id.moreDriveDelete);
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        assertEquals(Arrays.asList("both.txt", "local.txt"), rows(list));
    }

    /** Opens the more menu of the named row of the item screen and taps the menu entry. */
    private static void more(ItemActivity items, RecyclerView list, String name, int id) {
        UserSteps.row(list, name).findViewById(R.id.ivMore).performClick();
        // The more menu is started here without a result, so the next started activity is built
        // directly.
        Activity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(items).getNextStartedActivity()).setup().get();
        more.findViewById(id).performClick();
    }

    /** Runs the request the menu sent through ServiceRequest and returns the REQUEST_DONE result. */
    private int runRequest() throws Exception {
        // MIN_VALUE means no REQUEST_DONE yet, distinct from the -1 returned when the extra is
        // missing.
        int[] result = {Integer.MIN_VALUE};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getIntExtra("result", -1);
            }
        };
        // Registered before the request runs, so the broadcast cannot arrive unheard.
        app.registerReceiver(receiver, new IntentFilter("com.garralin.folder.REQUEST_DONE"));
        DriveRun.serviceRequest(shadowOf(app).getNextStartedService());
        // Gives up after ten seconds, idling the main looper every 5 ms.
        for (long end = System.currentTimeMillis() + 10000; result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end; Thread.sleep(5))
            idle();     // the result comes from an AsyncTask of the pool, which may start after the worker ended
        // Unregistered so it cannot catch a later broadcast; a timeout returns MIN_VALUE.
        app.unregisterReceiver(receiver);
        return result[0];
    }
}
