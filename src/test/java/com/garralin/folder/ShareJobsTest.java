/*
 * Tests sharing a folder from the register screen and connecting a shared folder from the Drive
 * list, with Drive calls run through DriveRun. Screens only queue Drive requests as service
 * intents. runSent takes the next one, checks its type and runs it, so Drive and FolderDao change
 * only at those points. Assertions then read FolderDao rows and the Drive folder's permissions
 * through the owner's client; the open, back and startFolders helpers come from RegisterJobsTest.
 */
package com.garralin.folder;

import static com.garralin.folder.RegisterJobsTest.ME;
import static com.garralin.folder.RegisterJobsTest.back;
import static com.garralin.folder.RegisterJobsTest.open;
import static com.garralin.folder.RegisterJobsTest.startFolders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ShareAccount;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveTask;

import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Sharing a folder with another account, and that account connecting it, on the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Typed as "friend" in the dialogs and completed to this address by the default mail domain;
     * some tests also add it as a second device account.
     */
    static final String FRIEND = "friend@example.com";

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp(ME);
        DriveRun.request(new DriveTask(6, ME, null, null));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** Runs the Drive request the screen sent last. */
    static void runSent(Activity from, int type) throws Exception {
        // Takes the next queued service intent rather than searching, so callers clear or drain
        // the queue before the step that sends; the queue is cleared again afterwards for the next
        // call.
        Intent sent = shadowOf(from).getNextStartedService();
        DriveTask task = (DriveTask)sent.getSerializableExtra("request");
        assertEquals(type, task.type);
        DriveRun.request(task);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** New folder "Trip" of the type the radio picks, shared with "friend" typed with the default mail domain. */
    static Folder shareTrip(FolderActivity folders, int typeRadio) throws Exception {
        folders.findViewById(R.id.fab_folder_new).performClick();
        RegisterActivity register = open(folders, RegisterActivity.class);
        EditText name = register.findViewById(R.id.etName);
        name.performClick();
        name.setText("Trip");
        register.findViewById(typeRadio).performClick();
        register.findViewById(R.id.tvShareAccountAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText)dialog.findViewById(R.id.etEmail)).setText("friend");
        dialog.findViewById(R.id.tvConfirm).performClick();
        // Confirm adds the typed account to the list, and OK closes the dialog with it.
        dialog.findViewById(R.id.tvOk).performClick();
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);
        // Finishing registration makes Folders queue one Drive request of type 7; running it here
        // creates the folder on Drive and shares it.
        runSent(folders, 7);
        // The folder is read again after the run so that the folderId and share states the run set
        // are visible.
        return new FolderDao(folders).getFolderByPath(MediaUtils.rootDir + "/Trip");
    }

    /** The role the account has on the owner's Drive folder, or null. */
    static String role(String id, String email) throws Exception {
        // Lists the folder's permissions with the owner's client, asking only for email and role,
        // and returns the role of the first entry whose email matches.
        for (Permission p : DriveRun.client(ME).permissions().list(id).setFields("permissions(emailAddress,role)").execute().getPermissions()) {
            if (email.equals(p.getEmailAddress()))
                return p.getRole();
        }
        return null;
    }

    @Test
    public void publicFolderGivesWriterToTypedAccountShowsItsStateAndTakesItBack() throws Exception {
        FolderActivity folders = startFolders();
        Folder trip = shareTrip(folders, R.id.rbPublic);
        assertFalse(trip.folderId.isEmpty());
        // added is 1 once the request has run; a share not yet sent still reads 0, as the
        // candidates test shows.
        assertEquals(1, new FolderDao(folders).getShareAccount(FRIEND, trip.path).added);
        // A public folder gives the typed account the writer role.
        assertEquals("writer", role(trip.folderId, FRIEND));

        folders.onDriveClick(trip);                                          // the Drive icon on the row
        RegisterActivity edit = open(folders, RegisterActivity.class);
        RecyclerView accounts = edit.findViewById(R.id.rvAccount);
        accounts.getChildAt(0).performClick();
        // Tapping an account that is already shared shows a notice and changes nothing.
        assertEquals(edit.getString(R.string.share_ok_account_dlg), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.tvShareAccountAdd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RecyclerView)dialog.findViewById(R.id.rvAccount)).getChildAt(0).performClick();   // untick friend
        dialog.findViewById(R.id.tvOk).performClick();
        edit.findViewById(R.id.btDone).performClick();
        back(folders, edit);
        runSent(folders, 7);
        // The null role shows the Drive permission was removed, and the empty list shows the local
        // rows were removed too.
        assertNull(role(trip.folderId, FRIEND));
        assertTrue(new FolderDao(folders).getShareAccounts(trip).isEmpty());
    }

    @Test
    public void friendConnectsFolderSharedFromAnotherPhoneReadOnly() throws Exception {
        // The owner's client creates the folder and grants the friend reader access directly on
        // Drive, as if from another phone, without any screen.
        String id = DriveRun.client(ME).files().create(new com.google.api.services.drive.model.File().setName("Trip")
                .setMimeType("application/vnd.google-apps.folder")).execute().getId();
        DriveRun.client(ME).permissions().create(id, new Permission().setType("user").setRole("reader").setEmailAddress(FRIEND)).execute();
        TestDevice.addAccount(FRIEND);                                       // this phone is now the friend's
        // The friend is made the default account and set up, and the services that started are
        // cleared before Folders opens.
        MediaUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("default_account", FRIEND).apply();
        DriveRun.request(new DriveTask(6, FRIEND, null, null));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        FolderActivity folders = startFolders();
        folders.findViewById(R.id.fab_folder_share).performClick();
        DriveActivity drive = open(folders, DriveActivity.class);
        SwipeRefreshLayout swipe = drive.findViewById(R.id.swipe_refresh_wrapper);
        // The listener is a private field, read by reflection so the refresh can be fired as a
        // pull would fire it, after setRefreshing(true) shows the spinner.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        swipe.setRefreshing(true);                                           // pull to refresh
        ((SwipeRefreshLayout.OnRefreshListener)pulled.get(swipe)).onRefresh();
        // The refresh queues a Drive request of type 4, which is run here before the list is
        // checked.
        runSent(drive, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(drive.getString(R.string.change_true), ShadowToast.getTextOfLatestToast());
        ((RecyclerView)drive.findViewById(R.id.rvItemList)).getChildAt(0).performClick();
        drive.findViewById(R.id.btDone).performClick();
        back(folders, drive);
        RegisterActivity register = open(folders, RegisterActivity.class);
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);

        Folder connected = new FolderDao(folders).getFolderById(id);
        // A reader share connects as type 6, owned by ME and used under FRIEND.
        assertEquals(6, connected.type);
        assertEquals(ME, connected.owner);
        assertEquals(FRIEND, connected.account);
        // The local path is the name plus an underscore and the Drive id, i.e. Trip_ followed by
        // id, and the folder is created on disk.
        assertEquals(MediaUtils.rootDir + "/Trip_" + id, connected.path);
        assertTrue(new File(connected.path).isDirectory());
    }

    @Test
    public void candidatesAreTheOtherAccountsAndATypedAddressIsTakenOnce() throws Exception {
        TestDevice.addAccount(FRIEND);
        DriveRun.request(new DriveTask(6, FRIEND, null, null));              // a second account set up on the phone
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        FolderActivity folders = startFolders();
        RegisterActivity register = RegisterJobsTest.newFolder(folders, "Trip");
        register.findViewById(R.id.rbShare).performClick();
        register.findViewById(R.id.tvShareAccountAdd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView candidates = dialog.findViewById(R.id.rvAccount);
        // ME is left out of the candidates, leaving only the friend.
        assertEquals(1, candidates.getAdapter().getItemCount());             // the friend, not me
        candidates.getChildAt(0).performClick();
        // The email server choice opens its own dialog; picking direct typing leaves the address
        // as typed, and confirming it while still empty shows the retry error.
        dialog.findViewById(R.id.layoutEmailServer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rbDirect).performClick();
        EditText email = dialog.findViewById(R.id.etEmail);
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertEquals(register.getString(R.string.input_retry_error_account_dlg), ShadowToast.getTextOfLatestToast());
        email.setText("pal@other.org");
        dialog.findViewById(R.id.tvConfirm).performClick();
        candidates.getChildAt(0).performClick();                             // tapped before the list is laid out again
        // Typing the same address again after ticking the friend is refused with the same-account
        // warning, so the address is stored once.
        email.setText("pal@other.org");
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertEquals(register.getString(R.string.account_same_warning), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.tvOk).performClick();
        register.findViewById(R.id.btDone).performClick();
        back(folders, register);

        ArrayList<String> shared = new ArrayList<>();
        for (ShareAccount row : new FolderDao(folders).getShareAccountsByPath(MediaUtils.rootDir + "/Trip"))
            shared.add(row.email + " " + row.added);
        // Both rows are stored with added 0, since the type 7 request is queued but not yet run.
        assertEquals(Arrays.asList(FRIEND + " 0", "pal@other.org 0"), shared);
        assertEquals(7, ((DriveTask)shadowOf(folders).getNextStartedService().getSerializableExtra("request")).type);
    }

    @Test
    public void connectNeedsASelectionAndOnlyReadOrWriteSharesConnect() throws Exception {
        FolderActivity folders = startFolders();
        folders.findViewById(R.id.fab_folder_share).performClick();
        DriveActivity drive = open(folders, DriveActivity.class);
        // Done with no row picked keeps the screen open.
        drive.findViewById(R.id.btDone).performClick();
        assertFalse(drive.isFinishing());                                    // nothing picked

        // A result built by hand in place of the Drive screen's own: state 4 makes Folders open
        // the register screen with a type 7 folder, and state 0 opens none.
        Intent writable = new Intent().putExtra("folder_id", "f1").putExtra("folder_name", "Team").putExtra("state", 4);
        shadowOf(folders).receiveResult(drive.getIntent(), Activity.RESULT_OK, writable);
        RegisterActivity register = open(folders, RegisterActivity.class);
        assertEquals(7, ((Folder)register.getIntent().getSerializableExtra("folder")).type);
        // putExtra changes writable itself, so the same intent is sent again with state 0; the
        // loop passes when no register screen was started.
        shadowOf(folders).receiveResult(drive.getIntent(), Activity.RESULT_OK, writable.putExtra("state", 0));
        for (IntentForResult next; (next = shadowOf(folders).getNextStartedActivityForResult()) != null; )
            assertNotEquals(RegisterActivity.class.getName(), next.intent.getComponent().getClassName());
    }
}
