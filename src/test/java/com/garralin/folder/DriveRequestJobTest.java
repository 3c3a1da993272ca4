/*
 * Runs the app's Drive requests end to end under Robolectric with two Drive users, ME and FRIEND,
 * whose files are created through DriveRun. Each test either calls request with a DriveTask or
 * clicks through the screens and runs the service intent they start. It then checks the returned
 * code, the DriveDao and FolderDao mirrors, files on the phone, broadcasts, queued requests,
 * scheduled jobs and alarms. The change sync, DriveTask type 4, is run first wherever later steps
 * need the mirror filled.
 */
package com.garralin.folder;

import static com.garralin.folder.DriveRun.ME;
import static com.garralin.folder.DriveRun.app;
import static com.garralin.folder.DriveRun.client;
import static com.garralin.folder.DriveRun.put;
import static com.garralin.folder.DriveRun.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.RequestDatabase;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveBase;
import com.garralin.folder.drive.DriveTask;
import com.garralin.folder.drive.FileDownloader;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class DriveRequestJobTest {
    /**
     * Second Drive user, who owns folders shared with ME.
     */
    private static final String FRIEND = "friend@example.com";
    /**
     * Phone-side mirror of Drive files, read to check what each request left behind.
     */
    private DriveDao files;

    @Before
    public void setUp() throws Exception {
        DriveRun.setUp(true);
        files = new DriveDao(app());
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** The first change sync lists all of Drive (again after a failed one), later ones apply renames, trashing and lost shares. */
    @Test
    public void changeSyncListsAllThenAppliesChanges() throws Exception {
        String docs = put(ME, "root", "Docs", null);
        String a = put(ME, docs, "a.txt", "aaa");
        String b = put(ME, docs, "b.txt", "bbb");
        String shared = put(FRIEND, "root", "Shared", null);
        String p = DriveRun.share(FRIEND, shared, ME, "reader");
        // The next files listing fails once, so this first change sync returns 2 and the sync
        // started from the icon lists Drive again.
        TestDevice.drive.failOnce = "GET /drive/v3/files";
        assertEquals(2, request(new DriveTask(4, ME, null, null)));

        UserSteps.open(FolderActivity.class, null).get().findViewById(R.id.ivSync).performClick();       // the Folders sync icon
        // The sync icon starts a REQUEST service intent, and running it returns 1 and shows
        // change_done.
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        assertEquals(app().getString(R.string.change_done), ShadowToast.getTextOfLatestToast());
        String token = new AccountDao(app()).getStartPageToken(ME);
        // A successful listing stores a new start page token for ME.
        assertNotEquals("1", token);
        assertEquals(docs, files.getFileById(a).parentId);
        assertEquals(1, files.getFileById(shared).state);     // read-only share

        java.io.File local = UserSteps.write(new java.io.File(app().getFilesDir() + "/a.txt"), "aaa");
        // Points a's mirror row at a local copy, so the rename below must rename that file too.
        files.updateFilePath(a, local.getPath());                 // a was downloaded
        Folder connected = DriveRun.register("Shared", 6, shared);
        client(ME).files().update(a, new File().setName("renamed.txt")).execute();
        client(ME).files().update(b, new File().setTrashed(true)).execute();
        // FRIEND removes ME's permission on Shared, which the next sync must notice.
        client(FRIEND).permissions().delete(shared, p).execute();

        assertEquals(1, request(new DriveTask(4, ME, null, null)));
        assertNotEquals(token, new AccountDao(app()).getStartPageToken(ME));
        // The local copy follows the rename: a.txt is gone and renamed.txt exists in the same
        // directory.
        assertFalse(local.exists());
        assertTrue(new java.io.File(app().getFilesDir(), "renamed.txt").exists());
        // The trashed file keeps its mirror row, but its fileId is emptied.
        assertEquals("", files.getFileById(b).fileId);
        assertEquals(5, new FolderDao(app()).getFolderByPath(connected.path).type);   // disconnected
    }

    /** The sync icon is free again after a change sync that fails, or that ends while the Folders screen is paused. */
    @Test
    public void syncIconIsFreedByAFailedChangeSyncOrOneEndedWhilePaused() throws Exception {
        ActivityController<FolderActivity> folders = UserSteps.open(FolderActivity.class, null);
        View icon = folders.get().findViewById(R.id.ivSync);
        icon.performClick();
        // With the network lost the sync returns 11; the second click then proves the icon was
        // released.
        DriveRun.network(-1);                                                  // lost before the change sync runs
        assertEquals(11, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        DriveRun.network(ConnectivityManager.TYPE_WIFI);
        icon.performClick();
        // This sync finishes while the screen is paused, and the third click after resume must
        // still start a REQUEST.
        folders.pause();
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        folders.resume();
        icon.performClick();
        assertEquals("com.garralin.folder.REQUEST", shadowOf(app()).getNextStartedService().getAction());
    }

    /** A Drive-only file downloads into the folder under a unique name; the daily cap and a running twin refuse; a name too long for the phone fails. */
    @Test
    public void downloadMovesTheFileInUnderAUniqueNameAndIsRefusedOverCapOrTwice() throws Exception {
        String photos = put(ME, "root", "Photos", null);
        String pic = put(ME, photos, "pic.txt", "drive bytes");
        Folder folder = DriveRun.register("Photos", 0, photos);
        // A phone file already named pic.txt forces the download to pick another name.
        UserSteps.write(new java.io.File(folder.path + "/pic.txt"), "phone bytes");
        assertEquals(1, request(new DriveTask(4, ME, null, null)));

        // Tapping a row that exists only on Drive starts a download through the service.
        row(items(folder), m -> pic.equals(m.fileId)).performClick();           // a file only on Drive
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());               // the progress reached 100%
        // The clash with the phone's pic.txt yields "pic (File 1).txt".
        java.io.File moved = new java.io.File(folder.path, "pic (File 1).txt");
        assertEquals("drive bytes", new String(Files.readAllBytes(moved.toPath())));
        assertEquals(moved.getPath(), files.getFileById(pic).path);
        // The broadcast reported state 3 while downloading, and the mirror ends at state 0.
        assertEquals(0, files.getFileById(pic).state);
        Intent progress = DriveRun.broadcasts("com.garralin.folder.UPDATE_FILE_STATE").get(0);
        assertEquals(3, progress.getIntExtra("state", 0));

        // An entry for pic in FileDownloader.downloads makes the next download of it a running
        // twin, refused with 4.
        FileDownloader.downloads.put(pic, new DriveBase(app()));
        assertEquals(4, request(new DriveTask(1, ME, pic, folder.path)));
        FileDownloader.downloads.clear();
        // A request_count of 300 hits the daily cap and the request is refused with 7.
        MediaUtils.getPrefs(app()).edit().putInt("request_count", 300).apply();
        assertEquals(7, request(new DriveTask(1, ME, pic, folder.path)));
        // Both refused downloads stay in RequestDatabase.
        assertEquals(2, new RequestDatabase(app()).loadRequests().size());   // both kept for a retry

        MediaUtils.getPrefs(app()).edit().putInt("request_count", 0).apply();
        // 120 Hangul characters of 3 UTF-8 bytes each, plus 4 for ".txt", make 364 bytes.
        String longName = put(ME, photos, "사진".repeat(60) + ".txt", "drive bytes");   // 364 bytes: too long for the phone
        assertEquals(1, request(new DriveTask(4, ME, null, null)));
        assertEquals(2, request(new DriveTask(1, ME, longName, folder.path)));
    }

    /** An upload resolves or creates the Drive folders, re-keys the mirror to the Drive id; a full Drive refuses. */
    @Test
    public void uploadCreatesTheFolderChainAndIsRefusedWhenDriveIsFull() throws Exception {
        // An empty folderId means the folder has no Drive counterpart yet.
        Folder folder = DriveRun.register("Notes", 0, "");
        String up = UserSteps.write(new java.io.File(folder.path + "/sub/up.txt"), "phone bytes").getPath();

        assertEquals(1, request(new DriveTask(2, ME, up, folder.path)));
        // After the upload, the registered folder carries the id of the Notes folder created under
        // the account's app folder.
        String notes = new FolderDao(app()).getFolderByPath(folder.path).folderId;
        String appFolder = new AccountDao(app()).getAccount(ME).appId;
        assertEquals(notes, DriveRun.driveChildren(appFolder).get("Notes"));
        String sub = DriveRun.driveChildren(notes).get("sub");
        String id = DriveRun.driveChildren(sub).get("up.txt");
        // The mirror row is re-keyed to the new Drive id and keeps the phone path.
        assertEquals(id, files.getFileByParentAndName(sub, "up.txt").fileId);
        assertEquals(up, files.getFileById(id).path);
        // 11 bytes is the length of "phone bytes".
        assertEquals(11L, (long) client(ME).files().get(id).setFields("size").execute().getSize());

        assertEquals(1, request(new DriveTask(4, ME, null, null)));   // nothing left to apply: the quota stays
        // With sizes 20, 10 and 5 recorded, the 14-byte "more than five" upload is refused with 3,
        // and Notes still holds only sub.
        new AccountDao(app()).updateSizes(ME, 20, 10, 5);
        String big = UserSteps.write(new java.io.File(folder.path + "/big.txt"), "more than five").getPath();
        assertEquals(3, request(new DriveTask(2, ME, big, folder.path)));
        assertEquals(1, DriveRun.driveChildren(notes).size());
    }

    /** Requests made offline are queued with job 101; a start on mobile data runs the queue once, job 101 on Wi-Fi the rest. */
    @Test
    public void offlineRequestsAreQueuedAndEachDrainRunsThemOnce() throws Exception {
        String photos = put(ME, "root", "Photos", null);
        String pic = put(ME, photos, "pic.txt", "drive bytes");
        Folder folder = DriveRun.register("Photos", 0, photos);
        assertEquals(1, request(new DriveTask(4, ME, null, null)));

        DriveRun.network(-1);
        // The offline download returns 10 and is queued.
        assertEquals(10, request(new DriveTask(1, ME, pic, folder.path)));    // Wi-Fi only by default
        DriveRun.network(ConnectivityManager.TYPE_WIFI);
        UserSteps.open(FolderActivity.class, null).get().findViewById(R.id.ivSync).performClick();
        DriveRun.network(-1);                                                  // lost before the change sync runs
        // The change sync started offline returns 11, so two requests are queued.
        assertEquals(11, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        assertEquals(2, new RequestDatabase(app()).loadRequests().size());

        DriveRun.network(ConnectivityManager.TYPE_MOBILE);
        int before = DriveRun.broadcasts("com.garralin.folder.REQUEST_DONE").size();
        UserSteps.open(FolderActivity.class, null).get();
        // On mobile data, opening the Folders screen starts DELAYED_REQUEST.
        DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.DELAYED_REQUEST"));
        assertEquals(before + 2, DriveRun.broadcasts("com.garralin.folder.REQUEST_DONE").size());   // the change sync and the download, once each
        // Only the download, type 1, remains queued, and job 101 waits for an unmetered network.
        assertEquals(1, new RequestDatabase(app()).loadRequests().size());
        assertEquals(1, new RequestDatabase(app()).loadRequests().get(0).type);
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(101).getNetworkType());

        DriveRun.network(ConnectivityManager.TYPE_WIFI);
        // The same DELAYED_REQUEST action is run directly on Wi-Fi, downloading pic.txt and
        // emptying the queue.
        assertEquals(1, DriveRun.serviceRequest(new Intent(app(), ServiceRequest.class).setAction("com.garralin.folder.DELAYED_REQUEST")));   // job 101
        assertTrue(new java.io.File(folder.path, "pic.txt").isFile());
        assertEquals(0, new RequestDatabase(app()).loadRequests().size());
    }

    /** Without a token the request is sent again by an alarm in 5 minutes. */
    @Test
    public void failedTokenRetriesInFiveMinutes() throws Exception {
        DriveTask task = new DriveTask(4, "ghost@example.com", null, null);
        // An account with no token returns -1 and schedules a retry.
        assertEquals(-1, request(task));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 300000 ms is 5 minutes, checked within 2000 ms.
        assertEquals(300000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        // The alarm's PendingIntent resends the REQUEST action with the same DriveTask.
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.garralin.folder.REQUEST", retry.getAction());
        assertEquals("ghost@example.com", ((DriveTask) retry.getSerializableExtra("request")).accountId);
    }

    /** The item screen of the folder, back on top once its storage permission is granted. */
    private static ItemActivity items(Folder folder) {
        return UserSteps.open(ItemActivity.class, new Intent().putExtra("folder_path", folder.path)).get();
    }

    /** The row of the first listed item that matches. */
    private static View row(ItemActivity activity, Predicate<MediaItem> match) {
        RecyclerView list = activity.findViewById(R.id.rvItem);
        // Reads the adapter's private items field, so rows are matched against the list in the
        // order it is shown.
        MediaList shown = ReflectionHelpers.getField(list.getAdapter(), "items");
        for (int i = 0; i < shown.size(); i++) {
            if (match.test(shown.get(i)))
                return list.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row");
    }

    /** Cancel on a downloading row stops it and drops the temp file; retry on an interrupted upload resumes it. */
    @Test
    public void cancelAndRetryFromTheItemRows() throws Exception {
        String photos = put(ME, "root", "Photos", null);
        String pic = put(ME, photos, "pic.txt", "drive bytes");
        Folder folder = DriveRun.register("Photos", 0, photos);
        assertEquals(1, request(new DriveTask(4, ME, null, null)));
        // State 3 with a temp file and a downloads entry mimics a download in progress.
        files.updateState(pic, 3);                                  // a download under way
        java.io.File temp = new MediaUtils().getDownloadFile(app(), pic);
        UserSteps.write(temp, "drive");
        boolean[] stopped = {false};
        // The overridden cancel only records that the row's cancel reached the downloader.
        FileDownloader.downloads.put(pic, new DriveBase(app()) {
            @Override
            public void cancel() {
                stopped[0] = true;
            }
        });
        String up = UserSteps.write(new java.io.File(folder.path + "/up.txt"), "phone bytes").getPath();
        MediaItem interrupted = new MediaItem(new java.io.File(up));     // an upload cut off after its session began
        // The upload row is keyed by the upload session id and has state 2.
        interrupted.fileId = DriveRun.uploadSession(ME, photos, "up.txt");
        interrupted.parentId = photos;
        interrupted.owner = ME;
        interrupted.state = 2;
        files.insertFile(interrupted);

        ItemActivity activity = items(folder);
        row(activity, m -> pic.equals(m.fileId)).findViewById(R.id.ivCancel).performClick();
        assertTrue(stopped[0]);
        assertFalse(temp.exists());
        assertEquals(0, files.getFileById(pic).state);
        // Clearing the downloads keeps later requests from counting pic as a running twin.
        FileDownloader.downloads.clear();

        row(activity, m -> m.name.equals("up.txt")).findViewById(R.id.ivRetry).performClick();
        assertEquals(1, DriveRun.serviceRequest(DriveRun.nextService("com.garralin.folder.REQUEST")));
        String id = DriveRun.driveChildren(photos).get("up.txt");
        assertEquals(up, files.getFileById(id).path);
        // The retried upload creates up.txt with a new Drive id mapped to the same path, and the
        // session-keyed row's fileId is emptied.
        assertEquals("", files.getFileById(interrupted.fileId).fileId);
    }
}
