/*
 * Tests ServiceFolderSync against the Drive set up by DriveRun: put creates Drive files or, when
 * given null content, folders for an owner; register links a local folder of a given type to a
 * Drive id; folderSync runs the service with an intent. Sync passes start from either a manual
 * intent that names one folder, or a scheduled intent whose "by_condition" flag marks a resume
 * after a charger or network condition is met. Afterwards the tests check both sides of a folder,
 * the stored sync state, sync id and next time, and the alarms, jobs and notifications the service
 * leaves.
 */
package com.garralin.folder;

import static com.garralin.folder.DriveRun.ME;
import static com.garralin.folder.DriveRun.app;
import static com.garralin.folder.DriveRun.put;
import static com.garralin.folder.DriveRun.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ShareAccount;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;
import com.garralin.folder.drive.DriveTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderSyncJobTest {
    private static final String FRIEND = "friend@example.com";
    private FolderDao folders;

    @Before
    public void setUp() throws Exception {
        // DriveRun.setUp prepares the device and Drive for each test, and tearDown's
        // TestDevice.tearDown undoes it.
        DriveRun.setUp(true);
        folders = new FolderDao(app());
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** "sync" in the dialog after registering uploads local-only items and downloads Drive-only ones. */
    @Test
    public void syncNowFromTheRegisterDialogMirrorsBothWays() throws Exception {
        String driveFolder = put(ME, "root", "Photos", null);
        put(ME, driveFolder, "remote.txt", "from drive");
        put(ME, driveFolder, "dsub", null);
        // Type 0 linked to the existing Drive folder, so each side starts with items the other
        // lacks.
        Folder folder = DriveRun.register("Photos", 0, driveFolder);
        UserSteps.write(new java.io.File(folder.path + "/local.txt"), "from phone");
        new java.io.File(folder.path + "/sub").mkdirs();

        FolderActivity activity = UserSteps.open(FolderActivity.class, null).get();
        // Request code 12 with "folder_path" is the result of registering a folder, which opens
        // the dialog whose positive button is tapped next.
        activity.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("folder_path", folder.path));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.idle();                                          // the dialog hands the click on through the looper
        // The dialog starts the service with the manual action; nextService takes that intent so
        // it can be run here.
        DriveRun.folderSync(DriveRun.nextService("com.garralin.folder.FOLDER_SYNC_MANUAL"));

        Map<String, String> onDrive = DriveRun.driveChildren(driveFolder);
        assertTrue(onDrive.containsKey("local.txt"));
        assertTrue(onDrive.containsKey("sub"));
        assertEquals("from drive", new String(Files.readAllBytes(new java.io.File(folder.path, "remote.txt").toPath())));
        assertTrue(new java.io.File(folder.path, "dsub").isDirectory());
        Folder after = folders.getFolderByPath(folder.path);
        // A sync id of -1 after the pass shows it finished; 1 is the success state, also seen
        // after the other successful syncs.
        assertEquals(-1, after.syncId);
        assertEquals(1, after.syncState);
        // The sync date must fall within the last 60,000 ms, one minute.
        assertTrue(after.syncDate > System.currentTimeMillis() - 60000);
        assertEquals(2, DriveRun.broadcasts("com.garralin.folder.FOLDER_SYNC_UPDATE").size());   // in progress, then done
    }

    private static Intent manual(Folder folder) {
        return new Intent(app(), ServiceFolderSync.class).setAction("com.garralin.folder.FOLDER_SYNC_MANUAL").putExtra("folder", folder);
    }

    /** The day after the daily cap was reached, a sync fills a folder the phone and Drive both have. */
    @Test
    public void syncTheDayAfterTheCapFillsAFolderBothSidesHave() throws Exception {
        String trips = put(ME, "root", "Trips", null);
        put(ME, put(ME, trips, "Rome", null), "day1.txt", "from drive");
        Folder folder = DriveRun.register("Trips", 0, trips);
        new java.io.File(folder.path, "Rome").mkdirs();
        // 300 requests counted on a past day in the "yyyy MM dd" form; because that day is not
        // today, the count must not block this sync.
        MediaUtils.getPrefs(app()).edit().putInt("request_count", 300).putString("request_count_date", "2000 01 01").apply();

        DriveRun.folderSync(manual(folder));
        assertEquals(1, folders.getFolderByPath(folder.path).syncState);
        // The Drive file must reach the Rome folder that already exists on the phone.
        assertEquals("from drive", new String(Files.readAllBytes(new java.io.File(folder.path, "Rome/day1.txt").toPath())));
    }

    /** An interrupted upload whose session Drive no longer knows fails, and takes no id of the upload before it. */
    @Test
    public void uploadOfAGoneSessionFailsWithoutTheIdOfTheUploadBefore() throws Exception {
        String photos = put(ME, "root", "Photos", null);
        Folder folder = DriveRun.register("Photos", 0, photos);
        DriveDao files = new DriveDao(app());
        for (String name : new String[]{"a.txt", "b.txt"}) {       // both cut off after their session began
            MediaItem interrupted = new MediaItem(UserSteps.write(new java.io.File(folder.path, name), name));
            // a.txt gets a real upload session, and b.txt an id Drive never issued.
            interrupted.fileId = name.equals("a.txt") ? DriveRun.uploadSession(ME, photos, name) : "u-expired";
            interrupted.parentId = photos;
            interrupted.owner = ME;
            // State 2 with a file id is how both uploads are stored as cut off after their
            // sessions began.
            interrupted.state = 2;
            files.insertFile(interrupted);
        }

        DriveRun.folderSync(manual(folder));
        // Sync state 2 here records the failed b.txt upload.
        assertEquals(2, folders.getFolderByPath(folder.path).syncState);
        // The record found by a.txt's new Drive id must still be a.txt's, so b.txt's failure did
        // not take that id.
        assertEquals(folder.path + "/a.txt", files.getFileById(DriveRun.driveChildren(photos).get("a.txt")).path);
    }

    /** A daily schedule at 00:00 for the folder, due since its last sync. */
    private void schedule(Folder folder, boolean chargingOnly, boolean wifiOnly) {
        SyncSchedule schedule = new SyncSchedule();
        // 0x7F is 127, binary 1111111: seven low bits set, one per weekday, making the schedule
        // daily.
        schedule.weekdays = 0x7F;
        schedule.hour = 0;
        schedule.chargingOnly = chargingOnly;
        schedule.wifiOnly = wifiOnly;
        schedule.folderPath = folder.path;
        schedule.email = ME;
        folders.insertSyncInfo(schedule);
    }

    private static Intent scheduled(boolean byCondition) {
        return new Intent(app(), ServiceFolderSync.class).setAction("com.garralin.folder.FOLDER_SYNC").putExtra("by_condition", byCondition);
    }

    /** A scheduled pass syncs each due folder by its type and sets the alarm for the next run. */
    @Test
    public void scheduledPassSyncsEachTypeAsItsRulesSayAndSetsTheNextAlarm() throws Exception {
        String shared = put(FRIEND, "root", "Shared", null);
        put(FRIEND, shared, "s.txt", "from friend");
        DriveRun.share(FRIEND, shared, ME, "reader");
        Folder readOnly = DriveRun.register("Shared", 6, shared);
        UserSteps.write(new java.io.File(readOnly.path + "/mine.txt"), "stays here");
        Folder saveSpace = DriveRun.register("Camera", 3, "");
        // Dated 86,400,000 ms (24 hours) back, so only old.txt is expected to be uploaded from the
        // save-space folder.
        UserSteps.write(new java.io.File(saveSpace.path + "/old.txt"), "old").setLastModified(System.currentTimeMillis() - 86400000L);
        UserSteps.write(new java.io.File(saveSpace.path + "/new.txt"), "new");
        Folder both = DriveRun.register("Docs", 1, "");                    // two-way, shared with FRIEND to read
        UserSteps.write(new java.io.File(both.path + "/doc.txt"), "doc");
        // Recording FRIEND on the two-way folder must lead the sync to grant FRIEND the reader
        // role checked below.
        folders.insertShareAccount(new ShareAccount(FRIEND, "", "", both.path, 0));
        String ours = put(FRIEND, "root", "Ours", null);
        put(FRIEND, ours, "theirs.txt", "theirs");
        DriveRun.share(FRIEND, ours, ME, "writer");
        Folder writable = DriveRun.register("Ours", 7, ours);
        UserSteps.write(new java.io.File(writable.path + "/mine.txt"), "mine");
        Folder unscheduled = DriveRun.register("Later", 0, "");
        for (Folder folder : new Folder[]{readOnly, saveSpace, both, writable})
            schedule(folder, false, true);

        DriveRun.folderSync(scheduled(false));

        assertTrue(new java.io.File(readOnly.path, "s.txt").isFile());
        // Only s.txt on the read-only share: the local mine.txt is never uploaded.
        assertEquals(Collections.singleton("s.txt"), DriveRun.driveChildren(shared).keySet());
        assertEquals(Collections.singleton("old.txt"), DriveRun.driveChildren(folders.getFolderByPath(saveSpace.path).folderId).keySet());
        String docs = folders.getFolderByPath(both.path).folderId;
        assertEquals(Collections.singleton("doc.txt"), DriveRun.driveChildren(docs).keySet());
        assertEquals("reader", client(FRIEND).permissions().get(docs, folders.getShareAccountsByPath(both.path).get(0).permissionId)
                .execute().getRole());
        assertTrue(DriveRun.driveChildren(ours).containsKey("mine.txt"));
        assertTrue(new java.io.File(writable.path, "theirs.txt").isFile());
        // The unscheduled folder keeps an empty Drive id, so the pass did not touch it.
        assertEquals("", folders.getFolderByPath(unscheduled.path).folderId);
        Folder after = folders.getFolderByPath(both.path);
        assertEquals(-1, after.syncId);
        assertTrue(after.syncNext > System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm must fire at the stored next sync time, within 2000 ms.
        assertEquals(after.syncNext, alarm.getTriggerAtMs(), 2000);
        assertEquals("com.garralin.folder.FOLDER_SYNC", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    /** Folders are taken by their own next time, a save-space folder's being its last sync plus its period. */
    @Test
    public void foldersAreOrderedByEachOnesNextTime() {
        Folder saveSpace = new Folder();
        saveSpace.type = 3;
        saveSpace.syncDate = 100;
        // The save-space folder's next time is 100 + 100 = 200, later than the other folder's 150,
        // so it sorts second.
        saveSpace.movePeriod = 100;
        Folder normal = new Folder();
        normal.syncNext = 150;
        java.util.List<Folder> list = new java.util.ArrayList<>(java.util.Arrays.asList(saveSpace, normal));
        // FolderTimeComparator is an inner class, so it needs a service instance to be built.
        Collections.sort(list, new ServiceFolderSync().new FolderTimeComparator());
        assertEquals(java.util.Arrays.asList(normal, saveSpace), list);
    }

    /** Charging-only waits for the charger, Wi-Fi-only on mobile waits for job 100; the charger resumes it. */
    @Test
    public void unmetConditionsWaitForTheChargerOrWifi() throws Exception {
        Folder charging = DriveRun.register("Charging", 0, "");
        UserSteps.write(new java.io.File(charging.path + "/a.txt"), "a");
        schedule(charging, true, false);
        Folder wifi = DriveRun.register("Wifi", 0, "");
        schedule(wifi, false, true);
        DriveRun.network(ConnectivityManager.TYPE_MOBILE);
        // The flag is cleared first so that the assertion below proves this pass set it.
        MediaUtils.getPrefs(app()).edit().putBoolean("receiver_connection", false).apply();

        DriveRun.folderSync(scheduled(false));
        // 9 and 10 are the states for waiting on the charger and on Wi-Fi, as the test name says.
        assertEquals(9, folders.getFolderByPath(charging.path).syncState);
        assertEquals(10, folders.getFolderByPath(wifi.path).syncState);
        assertNotEquals(-1, folders.getFolderByPath(charging.path).syncId);     // left pending
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // The Wi-Fi wait is scheduled as job 100, which runs only on an unmetered network.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(100).getNetworkType());
        assertTrue(MediaUtils.getPrefs(app()).getBoolean("receiver_connection", false));

        // Plugging in the charger makes the receiver start a scheduled pass flagged
        // "by_condition".
        new ReceiverEtc().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent resume = DriveRun.nextService("com.garralin.folder.FOLDER_SYNC");
        assertTrue(resume.getBooleanExtra("by_condition", false));
        DriveRun.folderSync(resume);
        assertEquals(1, folders.getFolderByPath(charging.path).syncState);
        assertEquals(Collections.singleton("a.txt"), DriveRun.driveChildren(folders.getFolderByPath(charging.path).folderId).keySet());
    }

    /** A save-space folder with no wait uploads at once, into an app folder made again after its deletion on Drive. */
    @Test
    public void saveSpaceWithoutWaitUploadsAtOnceAndRemakesTheAppFolder() throws Exception {
        Folder notes = DriveRun.register("Notes", 0, "");
        String note = UserSteps.write(new java.io.File(notes.path + "/n.txt"), "n").getPath();
        // Type 2 with the note's path and its folder makes the app folder on Drive.
        assertEquals(1, DriveRun.request(new DriveTask(2, ME, note, notes.path)));   // makes the app folder
        assertEquals(1, DriveRun.request(new DriveTask(4, ME, null, null)));         // and mirrors it
        // Deleting the app folder on Drive leaves its stored id pointing at nothing.
        client(ME).files().delete(new AccountDao(app()).getAccount(ME).appId).execute();
        Folder camera = DriveRun.register("Camera", 3, "");
        // A move period of 0 means the save-space folder uploads at once instead of waiting.
        camera.movePeriod = 0;
        folders.updateFolder(camera);
        UserSteps.write(new java.io.File(camera.path + "/c.txt"), "c");

        DriveRun.folderSync(manual(camera));
        assertEquals(Collections.singleton("c.txt"), DriveRun.driveChildren(folders.getFolderByPath(camera.path).folderId).keySet());
    }

    /** An upload that does not fit the stored quota shows the out-of-space notification and stops. */
    @Test
    public void fullDriveShowsTheOutOfSpaceNotification() throws Exception {
        Folder folder = DriveRun.register("Big", 0, "");
        UserSteps.write(new java.io.File(folder.path + "/big.txt"), "more than five");
        assertEquals(1, DriveRun.request(new DriveTask(4, ME, null, null)));
        // The stored sizes are set so that big.txt cannot fit, as the test name says.
        new AccountDao(app()).updateSizes(ME, 20, 10, 5);

        DriveRun.folderSync(manual(folder));
        // The pass ends with sync state 3, the state whose row tap shows the out-of-space message,
        // and clears the sync id to -1.
        assertEquals(3, folders.getFolderByPath(folder.path).syncState);
        assertEquals(-1, folders.getFolderByPath(folder.path).syncId);
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0x16BAD);
        assertEquals(app().getString(R.string.out_of_space_title), shadowOf(shown).getContentTitle());
    }
}
