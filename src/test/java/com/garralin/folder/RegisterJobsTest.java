/*
 * Walks the Folders, file explorer, register and sync-time screens the way a user would, handing
 * each screen started for result to the next with open and back. It then checks what FolderDao
 * stored and which service Folders started. Each test starts from a device where the ME account is
 * already set up through DriveRun and the started services are cleared. ShareJobsTest reuses the
 * static helpers here, so both test classes depend on how they behave.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.garralin.folder.Utils.MediaUtils;

import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Registering a folder, editing its sync settings and its schedules, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    /**
     * The single account TestDevice is set up with; folders and schedules are stored and looked up
     * under it.
     */
    static final String ME = "me@gmail.com";

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp(ME);
        DriveRun.request(new DriveTask(6, ME, null, null));                  // the account set up
        // Emptying the queue here means later getNextStartedService checks see only what the
        // screens start, such as the FOLDER_SYNC service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();   // what it started in turn
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** Opens the screen that from started for result, as Android would. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Intents started for other screens ahead of the wanted one are taken off the queue and
        // dropped, so a later open on the same screen sees only newer ones.
        IntentForResult next;
        do {
            next = shadowOf(from).getNextStartedActivityForResult();
        } while (!type.getName().equals(next.intent.getComponent().getClassName()));
        // setup runs the lifecycle through resume with the intent's extras, and the one-second
        // idle lets posted and delayed main-thread work finish before the test taps anything.
        T screen = Robolectric.buildActivity(type, next.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** Hands the finished screen's result back to from. */
    static void back(Activity from, Activity done) {
        // Idling first lets a finish posted from a click run before isFinishing is checked; the
        // original intent is passed so from matches the result to its request, and the second idle
        // runs whatever from does in reply, such as opening the next screen.
        UserSteps.idle();
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        UserSteps.idle();
    }

    /** The Folders screen, once its storage permission check has passed. */
    static FolderActivity startFolders() {
        // The empty loop below drains the services Folders starts on opening, so a test's later
        // service checks see only the ones its own steps cause.
        FolderActivity folders = UserSteps.open(FolderActivity.class, null).get();
        while (shadowOf(folders).getNextStartedService() != null);            // the syncs it starts with
        return folders;
    }

    @Test
    public void registerPickedFolderAsSaveSpaceWithScheduleOffersSync() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Photos");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "a.jpg")).close();
        FolderActivity folders = startFolders();
        // Folders takes the explorer's result and opens the register screen for the picked folder,
        // which open then finds.
        back(folders, pick(folders, dir));

        RegisterActivity register = open(folders, RegisterActivity.class);
        register.findViewById(R.id.rbSaveSpace).performClick();
        register.findViewById(R.id.btPeriod).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView periods = find(popup.getContentView(), ListView.class);
        // Position 3 is read back as 30 days in milliseconds, 30 × 86,400,000 = 2,592,000,000.
        periods.performItemClick(null, 3, 3);                                // 30 days
        register.findViewById(R.id.tvSyncInfoAdd).performClick();
        SyncTimeActivity time = open(register, SyncTimeActivity.class);
        // The tap turns charging-only on, which the stored schedule shows.
        time.findViewById(R.id.stBatteryCharging).performClick();
        time.findViewById(R.id.tvOk).performClick();
        back(register, time);
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);

        Folder stored = new FolderDao(folders).getFolderByPath(dir.getPath());
        // The save-space radio is what is stored as type 3.
        assertEquals(3, stored.type);
        assertEquals(30L * 86400000L, stored.movePeriod);
        assertEquals(ME, stored.account);
        ArrayList<SyncSchedule> schedules = new FolderDao(folders).getSyncInfos(dir.getPath(), ME);
        assertEquals(1, schedules.size());
        assertTrue(schedules.get(0).chargingOnly);
        // Finishing registration with a schedule makes Folders start the folder sync service and
        // then ask whether to sync now.
        assertEquals("com.garralin.folder.FOLDER_SYNC", shadowOf(folders).getNextStartedService().getAction());
        assertNotNull(ShadowDialog.getLatestDialog());             // "sync now?"
    }

    /** Folders' open-folder button; the user walks into dir and taps Done. */
    static FileExplorerActivity pick(FolderActivity folders, File dir) {
        // The explorer is started for result, and the "folder" extra put on its intent makes it
        // open at dir, so Done picks dir without walking the tree; the explorer is returned and
        // stays unfinished when the pick is refused.
        folders.findViewById(R.id.fab_folder_open).performClick();
        IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        pick.intent.putExtra("folder", dir.getPath());
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick.intent).setup().get();
        explorer.findViewById(R.id.btDone).performClick();
        return explorer;
    }

    /** Folders' new-folder button, with the name typed in. */
    static RegisterActivity newFolder(FolderActivity folders, String name) {
        // Returns the register screen before Done, so callers can add settings first.
        folders.findViewById(R.id.fab_folder_new).performClick();
        RegisterActivity register = open(folders, RegisterActivity.class);
        EditText etName = register.findViewById(R.id.etName);
        etName.performClick();
        etName.setText(name);
        return register;
    }

    /**
     * Clicks each view in order; on a checkbox each click flips it, so ticking an already ticked
     * box unticks it.
     */
    static void tick(Dialog dialog, int... ids) {
        for (int id : ids)
            dialog.findViewById(id).performClick();
    }

    @Test
    public void scheduleWeekdaysTimeAndConditionsDecideNextSync() throws Exception {
        FolderActivity folders = startFolders();
        RegisterActivity register = newFolder(folders, "Notes");
        register.findViewById(R.id.tvSyncInfoAdd).performClick();
        SyncTimeActivity time = open(register, SyncTimeActivity.class);
        time.findViewById(R.id.layoutWeek).performClick();
        Dialog week = ShadowDialog.getLatestDialog();
        // The days start ticked Monday to Friday, so these six clicks untick the five weekdays and
        // tick Saturday.
        tick(week, R.id.cbMon, R.id.cbTue, R.id.cbWed, R.id.cbThu, R.id.cbFri, R.id.cbSat);   // Saturday only
        week.findViewById(R.id.tvOk).performClick();
        time.findViewById(R.id.layoutTime).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        TimePicker picker = clock.findViewById(R.id.timePicker);
        picker.setHour(6);
        picker.setMinute(30);
        clock.findViewById(R.id.tvOk).performClick();
        time.findViewById(R.id.stBatteryCharging).performClick();
        // The Wi-Fi switch starts on, so this tap leaves the schedule not Wi-Fi only.
        time.findViewById(R.id.stWifi).performClick();
        time.findViewById(R.id.tvOk).performClick();
        back(register, time);
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);

        FolderDao dao = new FolderDao(folders);
        Folder notes = dao.getFolderByPath(MediaUtils.rootDir + "/Notes");
        SyncSchedule stored = dao.getSyncInfos(notes.path, ME).get(0);
        // The Saturday-only choice is stored as the single bit 64, that is 1 << 6.
        assertEquals(64, stored.weekdays);
        // 6 × 60 + 30 = 390 minutes after midnight.
        assertEquals(6 * 60 + 30, stored.hour * 60 + stored.minute);
        assertTrue(stored.chargingOnly);                                          // charging only
        assertFalse(stored.wifiOnly);                                          // not Wi-Fi only
        Calendar friday = new GregorianCalendar(2026, Calendar.DECEMBER, 11, 20, 0);
        // With the last sync on a Friday at 20:00, the next Saturday at 06:30 falls on the
        // following day, the 12th, which the assertions below expect.
        notes.syncDate = friday.getTimeInMillis();                    // last synced
        SyncSchedule next = new SyncSchedule();
        assertTrue(next.scheduleNext(dao, notes));
        assertEquals(Calendar.SATURDAY, next.nextRun.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, next.nextRun.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, next.nextRun.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void editChangesTypePeriodEditsAndDeletesSchedulesButNotADisconnectedShare() throws Exception {
        FolderActivity folders = startFolders();
        RegisterActivity register = newFolder(folders, "Notes");
        // Each pass opens the sync-time screen and accepts its defaults, leaving two identical
        // rows.
        for (int i = 0; i < 2; i++) {                                        // two schedules, Mon-Fri 13:00
            register.findViewById(R.id.tvSyncInfoAdd).performClick();
            SyncTimeActivity time = open(register, SyncTimeActivity.class);
            time.findViewById(R.id.tvOk).performClick();
            back(register, time);
        }
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);
        FolderDao dao = new FolderDao(folders);
        Folder notes = dao.getFolderByPath(MediaUtils.rootDir + "/Notes");

        // For a registered folder this opens the register screen for editing, listing its
        // schedules, whose rows are tapped below.
        folders.onDriveClick(notes);                                         // the Drive icon on the row
        RegisterActivity edit = open(folders, RegisterActivity.class);
        edit.findViewById(R.id.rbSaveSpace).performClick();
        edit.findViewById(R.id.btPeriod).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Position 1 is read back as 7 days, 7 × 86,400,000 = 604,800,000 ms.
        find(popup.getContentView(), ListView.class).performItemClick(null, 1, 1);   // 7 days
        RecyclerView schedules = edit.findViewById(R.id.rvSyncInfo);
        // Tapping a row opens that schedule for editing; here its Wi-Fi switch is turned off, and
        // then the second row is opened and deleted.
        schedules.getChildAt(0).performClick();
        SyncTimeActivity schedule = open(edit, SyncTimeActivity.class);
        schedule.findViewById(R.id.stWifi).performClick();
        schedule.findViewById(R.id.tvOk).performClick();
        back(edit, schedule);
        schedules.getChildAt(1).performClick();
        schedule = open(edit, SyncTimeActivity.class);
        schedule.findViewById(R.id.tvDelete).performClick();
        back(edit, schedule);
        // The empty loop below drains the services Done starts, so the check at the end sees only
        // the sync Folders starts after taking the edit result.
        edit.findViewById(R.id.btDone).performClick();
        while (shadowOf(folders).getNextStartedService() != null);
        back(folders, edit);
        notes = dao.getFolderByPath(notes.path);
        assertEquals(3, notes.type);
        assertEquals(7L * 86400000L, notes.movePeriod);
        ArrayList<SyncSchedule> left = dao.getSyncInfos(notes.path, ME);
        assertEquals(1, left.size());
        assertFalse(left.get(0).wifiOnly);                                     // no longer Wi-Fi only
        assertEquals("com.garralin.folder.FOLDER_SYNC", shadowOf(folders).getNextStartedService().getAction());

        // After type 5, the Drive icon opens no register screen; the loop passes when none was
        // started for result.
        dao.updateFolderType(notes.path, 5);                                 // its share was taken away
        folders.onDriveClick(dao.getFolderByPath(notes.path));
        for (IntentForResult next; (next = shadowOf(folders).getNextStartedActivityForResult()) != null; )
            assertNotEquals(RegisterActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void refusesOwnOrRegisteredFolderAndAnUntypedOrTakenName() throws Exception {
        FolderActivity folders = startFolders();
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        photos.mkdirs();
        back(folders, pick(folders, photos));
        RegisterActivity register = open(folders, RegisterActivity.class);
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);
        // Picking a folder that is already registered keeps the explorer open instead of returning
        // it.
        assertFalse(pick(folders, photos).isFinishing());                    // registered already
        File own = new File(MediaUtils.rootDir, "Inside");
        own.mkdirs();
        assertFalse(pick(folders, own).isFinishing());                       // inside the app's folder

        folders.findViewById(R.id.fab_folder_new).performClick();
        RegisterActivity untyped = open(folders, RegisterActivity.class);
        // Done with no name typed leaves the screen open, as does Done with a name already used,
        // below.
        untyped.findViewById(R.id.btDone).performClick();
        assertFalse(untyped.isFinishing());
        RegisterActivity notes = newFolder(folders, "Notes");
        notes.findViewById(R.id.btDone).performClick();
        back(folders, notes);
        RegisterActivity taken = newFolder(folders, "Notes");
        taken.findViewById(R.id.btDone).performClick();
        assertFalse(taken.isFinishing());
        // Only Photos and Notes were stored; every refused attempt added nothing.
        assertEquals(2, new FolderDao(folders).getFolders(0).size());
    }
}
