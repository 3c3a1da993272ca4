/*
 * Robolectric tests drive FolderActivity, SetupActivity and PermissionActivity on a simulated
 * device, then check stored preferences, the account and folder DAOs, toasts and started intents.
 * Each test begins from TestDevice.setUp with the ANA account on the device and no
 * "default_account" preference, so AppHost.firstRun goes through the account setup. AppHost.next
 * hands back the next intent the app started, which a test either inspects or feeds into
 * Robolectric.buildActivity to carry the flow on. The row and openDrawer helpers run AppHost.idle
 * first, so views are read only after queued layout and adapter work has finished.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.RequestDatabase;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each test starts from a fresh application and preferences, and tearDown undoes the shared
 * TestDevice setup.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    private static final String ANA = "ana@gmail.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp(ANA);
        prefs = MediaUtils.getPrefs(app);
        // The first-run and cancel tests assert that this key is null or equals the chosen email,
        // so it must start absent.
        prefs.edit().remove("default_account").apply();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /**
     * Returns the attached child view at a display position. Looper work runs first so that list
     * changes from a broadcast are laid out; the index matches adapter positions only while the
     * list is unscrolled.
     */
    private static View row(FolderActivity activity, int position) {
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.rvFolderList);
        return list.getChildAt(position);
    }

    /**
     * Opens the drawer without animation, so its header is laid out after a single idle; the
     * header is the NavigationView's only one, at index 0.
     */
    private static View openDrawer(FolderActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.idle();
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** First run and the setup request (DriveTask 6 through ServiceRequest): the stand-in's user and quota are stored. */
    @Test
    public void firstRunSetsUpTheAccountAndTheSampleFolder() throws Exception {
        AppHost.firstRun(ANA);

        assertEquals(ANA, prefs.getString("default_account", null));
        Account account = new AccountDao(app).getAccount(ANA);
        assertEquals("ana", account.name);
        // 15L << 30 is 15 × 1,073,741,824 = 16,106,127,360 bytes; the drawer test expects it shown
        // as "15.0 GB".
        assertEquals(15L << 30, account.driveSize);
        Folder sample = new FolderDao(app).getFolderByPath(MediaUtils.rootDir + "/Sample");
        assertEquals(ANA, sample.account);
        // The sample folder must have a latest item, and that file must exist on disk with some
        // content.
        assertTrue(new File(sample.latest.path).length() > 0);
        assertEquals(app.getString(R.string.success_change_account), ShadowToast.getTextOfLatestToast());
    }

    /** Backing out of the chooser changes nothing; the Folders buttons then offer the account setup again. */
    @Test
    public void cancelledSetupChangesNothingAndTheButtonsOfferItAgain() throws Exception {
        // Passing null as the chosen account is how this test backs out of the chooser.
        FolderActivity activity = AppHost.firstRun(null);

        assertEquals(app.getString(R.string.error_change_account), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("default_account", null));
        // getAccount still returns an object for an unknown email, only with a null email, so the
        // test checks the field rather than the object.
        assertNull(new AccountDao(app).getAccount(ANA).email);
        assertEquals(0, new FolderDao(app).getFolders(0).size());

        activity.findViewById(R.id.fab_folder_new).performClick();
        AppHost.idle();
        // The button after the fab click is found by its label, since its view id is not used
        // here.
        View action = find(activity.getWindow().getDecorView(), app.getString(R.string.account_access));
        action.performClick();
        AppHost.setUpAccount(activity, ANA);
        assertEquals(ANA, prefs.getString("default_account", null));
    }

    /** An email that is no account on the phone leads to the account chooser. */
    @Test
    public void setupForAnEmailNotOnThePhoneOffersTheChooser() {
        // The email extra names an account that TestDevice never added.
        Robolectric.buildActivity(SetupActivity.class, new Intent(app, SetupActivity.class).putExtra("email", "gone@gmail.com")).setup();
        AppHost.start(PermissionActivity.class);
        // The expected next start is the platform's account chooser, found by its class name.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", AppHost.next().getComponent().getClassName());
    }

    /** A failed account request shows its error, stores nothing and waits in the queue for a retry. */
    @Test
    public void failedAccountRequestShowsTheErrorAndChangesNothing() throws Exception {
        // A loopback URL on a port nothing listens on, so the setup request fails with a refused
        // connection.
        SetupActivity.driveUrl = "http://127.0.0.1:1/";
        AppHost.firstRun(ANA);

        // showedToast searches all toasts; together with the next line this means the exception
        // text was shown before the generic error.
        assertTrue(ShadowToast.showedToast("java.net.ConnectException: Connection refused"));
        assertEquals(app.getString(R.string.error_change_account), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("default_account", null));
        assertNull(new AccountDao(app).getAccount(ANA).email);
        // The failed request stays queued with its type 6 for a later retry.
        assertEquals(6, new RequestDatabase(app).loadRequests().get(0).type);
    }

    /** Without storage nothing is listed and the buttons ask for it; without accounts setup is cancelled. */
    @Test
    public void deniedPermissionsStopTheListAndTheSetup() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        PermissionActivity ask = AppHost.start(PermissionActivity.class);
        // The system permission dialog's intent is taken off the queue and discarded; the next
        // line gives its "Deny" answer by hand.
        AppHost.next(); // the system's permission dialog, answered "Deny"
        // Request code 1 and the denied result are what PermissionActivity would get back from the
        // dialog.
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // With no adapter, the folder list was never filled.
        assertNull(((RecyclerView) activity.findViewById(R.id.rvFolderList)).getAdapter());
        // No further activity started, so a storage denial does not go on to the account setup.
        assertNull(AppHost.next());

        activity.findViewById(R.id.fab_folder_new).performClick();
        AppHost.idle();
        // Storage is granted before the button is tapped, so the new permission step passes it and
        // the flow goes on to SetupActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        find(activity.getWindow().getDecorView(), app.getString(R.string.storage_access)).performClick();
        AppHost.start(PermissionActivity.class);
        // The setup intent is kept so that its result can be delivered back to FolderActivity
        // below.
        Intent setupIntent = AppHost.next();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        ask = AppHost.start(PermissionActivity.class);
        AppHost.next();
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(app.getString(R.string.denied_connect_fail)));
        // Hands SetupActivity's result code to FolderActivity as if it had just finished, which
        // produces the error toast checked next.
        shadowOf(activity).receiveResult(setupIntent, shadowOf(setup).getResultCode(), null);
        assertEquals(app.getString(R.string.error_change_account), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("default_account", null));
    }

    /** The header shows name, usage and the day's remaining requests; change account switches it. */
    @Test
    public void drawerHeaderShowsTheAccountAndChangeAccountSwitchesIt() throws Exception {
        FolderActivity activity = AppHost.firstRun(ANA);
        // The same "yyyy MM dd" pattern the app stores; with today's date the count of 20 is
        // counted against today.
        String today = new SimpleDateFormat("yyyy MM dd", Locale.getDefault()).format(new Date());
        prefs.edit().putInt("request_count", 20).putString("request_count_date", today).apply();

        View header = openDrawer(activity);
        assertEquals("ana", text(header, R.id.tvOwnerName));
        assertEquals("15.0 GB", text(header, R.id.tvDriveSize));
        // 20 requests used of a daily 300 leaves 300 − 20 = 280.
        assertEquals("280", text(header, R.id.tvCurRequest));

        // The second account must exist on the device before the change-account flow can choose
        // it.
        TestDevice.addAccount("bob@gmail.com");
        header.findViewById(R.id.tvAccountChange).performClick();
        AppHost.setUpAccount(activity, "bob@gmail.com");
        assertEquals("bob@gmail.com", prefs.getString("default_account", null));
        assertEquals("bob", text(header, R.id.tvOwnerName));
        // After the switch, getFolders(0) returns one folder.
        assertEquals(1, new FolderDao(app).getFolders(0).size());
    }

    /** Rows show type, owner, name, colour and size; Bookmarks filters; the broadcasts refresh the list. */
    @Test
    public void listShowsTheFoldersFiltersBookmarksAndFollowsBroadcasts() throws Exception {
        FolderActivity activity = AppHost.firstRun(ANA);
        FolderDao dao = new FolderDao(app);
        Folder music = new Folder();
        music.name = "Music";
        music.path = MediaUtils.rootDir + "/Music";
        music.owner = ANA;
        // Type 1, bookmarked and a sync id of 1 make this row differ from the sample folder in
        // every field checked below.
        music.type = 1;
        music.bookmarked = true;
        music.color = 0xFF336699;
        music.syncId = 1;
        dao.insertFolder(music);
        SyncSchedule schedule = new SyncSchedule();
        schedule.folderPath = music.path;
        schedule.email = ANA;
        // Sync state 3 is what makes a tap on the sync icon show out_of_space_message, as checked
        // below.
        schedule.syncState = 3;
        dao.insertSyncInfo(schedule);
        new File(music.path).mkdirs();
        try (FileOutputStream out = new FileOutputStream(music.path + "/a.bin")) {
            // 2048 zero bytes, expected in the row as 2048 / 1024 = "2.0 KB".
            out.write(new byte[2048]);
        }

        // The activity reloads its list when this request-done broadcast arrives; without it the
        // new folder would not be shown.
        app.sendBroadcast(new Intent("com.garralin.folder.REQUEST_DONE").putExtra("result", 1)
                .putExtra("request", new DriveTask(4, ANA, null, null)));
        View row = row(activity, 0);
        // Two rows: the inserted folder and the sample folder.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvFolderList)).getAdapter().getItemCount());
        assertEquals("Music", text(row, R.id.tvFolderName));
        assertEquals("ana", text(row, R.id.tvOwner));
        assertEquals("2.0 KB", text(row, R.id.tvFolderSize));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivBookMark).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.ivBookMark).getVisibility());
        // The play icon is hidden for the inserted folder, which has no latest item.
        assertEquals(View.GONE, row.findViewById(R.id.ivPlay).getVisibility());
        row.findViewById(R.id.ivSyncState).performClick();
        assertEquals(String.format(app.getString(R.string.out_of_space_message), "Music"), ShadowToast.getTextOfLatestToast());

        openDrawer(activity);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_book_mark, 0);
        // the drawer's close animation ends
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // The old row view is tapped before the filtered list replaces it, so the click must still
        // be handled without failing.
        row.findViewById(R.id.ivSyncState).performClick();   // tapped before the list is laid out again
        AppHost.idle();
        assertEquals(app.getString(R.string.app_name_bookmark), text(activity.getWindow().getDecorView(), R.id.tvTitle));
        // The bookmark filter leaves only the bookmarked folder.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvFolderList)).getAdapter().getItemCount());

        dao.updateColor(music.path, 0xFF993366);
        // A folder-sync-update broadcast carrying the folder makes the row re-read its colour from
        // the database.
        app.sendBroadcast(new Intent("com.garralin.folder.FOLDER_SYNC_UPDATE").putExtra("folder", music));
        assertEquals(0xFF993366, ((android.graphics.drawable.ColorDrawable) row(activity, 0)
                .findViewById(R.id.tvFolderName).getBackground()).getColor());
    }

    /** The play icon opens the latest item by its kind; without one, the folder opens. */
    @Test
    public void playOpensTheLatestItemByItsKind() throws Exception {
        FolderActivity activity = AppHost.firstRun(ANA);
        Folder sample = new FolderDao(app).getFolderByPath(MediaUtils.rootDir + "/Sample");

        // The sample folder's latest item is an image, so the app's own image viewer opens.
        row(activity, 0).findViewById(R.id.ivPlay).performClick();
        Intent intent = AppHost.next();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sample.latest.path, intent.getStringExtra("item_path"));

        // With "connect_image" off, images go to whatever app handles ACTION_VIEW.
        prefs.edit().putBoolean("connect_image", false).apply();
        row(activity, 0).findViewById(R.id.ivPlay).performClick();
        intent = AppHost.next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());

        File song = new File(sample.path, "song.mp3");
        // An empty .mp3 file is enough; only its extension decides the kind.
        new FileOutputStream(song).close();
        new FolderDao(app).updateLatest(sample.path, song.getPath());
        // The broadcast refreshes the row so that the play icon uses the new latest item.
        app.sendBroadcast(new Intent("com.garralin.folder.FOLDER_SYNC_UPDATE").putExtra("folder", sample));
        row(activity, 0).findViewById(R.id.ivPlay).performClick();
        intent = AppHost.next();
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sample.path, intent.getStringExtra("folder_path"));

        sample.latest = null;
        // Called directly, because a folder with no latest item has no play icon to tap.
        activity.onPlayClick(sample);
        intent = AppHost.next();
        assertEquals(ItemActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** The help icon opens the folders help page. */
    @Test
    public void helpIconOpensTheHelpPage() throws Exception {
        FolderActivity activity = AppHost.firstRun(ANA);
        activity.findViewById(R.id.ivHelp).performClick();
        // The help page opens through the intent's data URI.
        assertEquals(Uri.parse(app.getString(R.string.url_folder_help)), AppHost.next().getData());
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null if none does. contentEquals compares a CharSequence, so styled text
     * matches as well.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
