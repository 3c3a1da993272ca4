/*
 * Drives the folder item screen through Robolectric the way a user would, against a folder "Music"
 * that setUp registers in the folder table and mirrors in Drive rows. Each test opens ItemActivity
 * on that path with UserSteps helpers. It then taps rows, the sort button, a more button or the
 * FAB, and checks the rows shown, toasts, started intents and files on disk. Screens opened for a
 * result (the add sheet, the more menu, the recorder) are built as separate activities. Their
 * results are handed back by hand with receiveResult, so those steps must run in the order
 * written.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** A registered folder's items, adding a subfolder or a recording, opening files. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {
    /**
     * Account that owns every folder and Drive row made here; the item screen's owner header is
     * expected to show it.
     */
    private static final String EMAIL = "me@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used by setUp to register the folder and by the sort test to read back the stored sort type.
     */
    private final FolderDao folders = new FolderDao(app);
    /**
     * Local root of the registered folder under the app's external files directory, set in setUp
     * before each test body.
     */
    private File dir;

    /** Folder "Music" (Drive id root1): local Sub/c.jpg, Sub/Deep, b.txt, e.jpg, g.mp3, h.qqq; a.mp3 only on Drive. */
    @Before
    public void setUp() throws IOException {
        TestDevice.setUp(EMAIL);
        dir = new File(app.getExternalFilesDir(null), "Music");
        write(new File(dir, "Sub/c.jpg"), "jpg");
        // Deep is an empty directory one level below Sub, so it appears only when the depth
        // setting reaches that level.
        new File(dir, "Sub/Deep").mkdirs();
        for (String name : new String[]{"b.txt", "e.jpg", "g.mp3", "h.qqq"})
            write(new File(dir, name), "data");
        Folder folder = new Folder();
        folder.name = "Music";
        folder.path = dir.getAbsolutePath();
        folder.owner = folder.account = EMAIL;
        folder.folderId = "root1";
        folders.insertFolder(folder);
        // The folder itself as a Drive row, id root1, carrying the local path, so its state
        // becomes 4.
        driveFile("root1", "app", "Music", 0, dir.getAbsolutePath(), 0);
        // a.mp3 has no local path, so its state stays 0; it is the only file that exists only on
        // Drive, and its size is 5.
        driveFile("d1", "root1", "a.mp3", 3, "", 5);
        new OwnerDao(app).insertOwner(EMAIL, "Me", null);
    }

    /**
     * Inserts one Drive row owned by EMAIL: an empty path gives state 0, any other path state 4.
     */
    private void driveFile(String id, String parent, String name, int type, String path, long size) {
        MediaItem item = new MediaItem();
        item.fileId = id;
        item.parentId = parent;
        item.name = name;
        item.type = type;
        item.path = path;
        item.size = size;
        item.owner = EMAIL;
        item.state = path.isEmpty() ? 0 : 4;
        new DriveDao(app).insertFile(item);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** Folders list → tap the folder. */
    private ActivityController<ItemActivity> openFolder() {
        // ItemActivity is opened on the folder_path extra; open comes from UserSteps.
        return open(ItemActivity.class, new Intent(app, ItemActivity.class).putExtra("folder_path", dir.getAbsolutePath()));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvItem);
    }

    @Test
    public void browseMergesDriveAndLocalItemsFoldersFirstDownToTheSetDepth() {
        // Depth 1 lets the root list show Sub's own children but not anything inside Deep.
        MediaUtils.getPrefs(app).edit().putInt("folder_depth", 1).apply();
        ItemActivity activity = openFolder().get();
        RecyclerView list = list(activity);
        // Folders sort first, then files by name, with the Drive-only a.mp3 merged among the local
        // files.
        assertEquals(Arrays.asList("Sub", "a.mp3", "b.txt", "e.jpg", "g.mp3", "h.qqq"), rows(list));
        View driveOnly = row(list, "a.mp3");
        // The Drive icon is visible on the Drive-only row and invisible, still keeping its space,
        // on a local-only row.
        assertEquals(View.VISIBLE, driveOnly.findViewById(R.id.ivDrive).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "b.txt").findViewById(R.id.ivDrive).getVisibility());
        // Sub holds c.jpg and Deep, yet at depth 1 only one item is counted.
        assertEquals("1 items", text(row(list, "Sub"), R.id.tvInfo2));
        // A copy-progress broadcast for a file not listed yet: 5 of a total_size of 10 must show
        // as 50 on the new k.jpg row.
        app.sendBroadcast(new Intent("com.garralin.folder.UPDATE_FILE_STATE").putExtra("state", 11).putExtra("name", "k.jpg")
                .putExtra("id", dir + "/k.jpg").putExtra("path", dir.getAbsolutePath()).putExtra("total_size", 10L).putExtra("size", 5L));
        // Lets the main looper deliver the broadcast before the list is read.
        idle();
        assertEquals(50, ((ProgressBar) row(list, "k.jpg").findViewById(R.id.pbUpdate)).getProgress());  // being copied in

        tapRow(list, "Sub");
        assertEquals("Folder level 1", toast());
        // The .. row leads back up.
        assertEquals(Arrays.asList("..", "c.jpg"), rows(list));  // Deep lies past the set depth
        tapRow(list, "..");
        // Only the first two rows are compared after going back up.
        assertEquals(Arrays.asList("Sub", "a.mp3"), rows(list).subList(0, 2));

        activity.findViewById(R.id.ivSort).performClick();
        // Descending keeps Sub first and reverses the files; the choice is stored on the folder
        // row as sortType 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.rbDesc).performClick();
        assertEquals(Arrays.asList("Sub", "h.qqq", "g.mp3", "e.jpg", "b.txt", "a.mp3"), rows(list));
        assertEquals(1, folders.getFolderByPath(dir.getAbsolutePath()).sortType);
    }

    @Test
    public void copyIntoASubfolderKeepsItsRowsUnderOneUpRow() {
        // No depth is set in this test, so Deep is listed inside Sub.
        RecyclerView list = list(openFolder().get());
        tapRow(list, "Sub");
        // The id and path point into Sub, the folder on screen, so k.jpg joins Sub's rows under
        // the .. row rather than the root's.
        app.sendBroadcast(new Intent("com.garralin.folder.UPDATE_FILE_STATE").putExtra("state", 11).putExtra("name", "k.jpg")
                .putExtra("id", dir + "/Sub/k.jpg").putExtra("path", dir + "/Sub").putExtra("total_size", 10L).putExtra("size", 5L));
        idle();
        assertEquals(Arrays.asList("..", "Deep", "c.jpg", "k.jpg"), rows(list));
    }

    @Test
    public void tappedFilesOpenInTheViewersOrAnotherAppAndBecomeTheLatestItem() {
        ActivityController<ItemActivity> controller = openFolder();
        ItemActivity activity = controller.get();
        RecyclerView list = list(activity);
        // A jpg goes to the app's own image viewer, with its absolute path as item_path.
        tapRow(list, "e.jpg");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(dir, "e.jpg").getAbsolutePath(), viewer.getStringExtra("item_path"));
        tapRow(list, "g.mp3");
        Intent player = shadowOf(activity).getNextStartedActivity();
        // Audio is sent as the implicit PLAY_ITEM action rather than to a named component.
        assertEquals("com.friedtools.folderworks.PLAY_ITEM", player.getAction());
        assertEquals(new File(dir, "g.mp3").getAbsolutePath(), player.getStringExtra("item_path"));

        // built-in viewers switched off in Settings: another app is asked
        MediaUtils.getPrefs(app).edit().putBoolean("connect_image", false).putBoolean("connect_audio", false).apply();
        // With connect_image and connect_audio off, the jpg is offered to other apps by its MIME
        // type.
        tapRow(list, "e.jpg");
        assertEquals("image/jpeg", shadowOf(activity).getNextStartedActivity().getType());
        // For h.qqq the error toast appears and no activity is started.
        tapRow(list, "h.qqq");
        assertEquals(app.getString(R.string.error_connect_file), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapRow(list, "b.txt");
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());

        // The latest-item header is read again on resume, so after pause and resume it names
        // b.txt, the last file tapped.
        controller.pause().resume();
        assertEquals("b.txt", text(activity.findViewById(R.id.layout_first_info), R.id.tvFileName));
        View owner = activity.findViewById(R.id.layout_share_info);
        assertEquals("Me", text(owner, R.id.tvOwnerName));
        assertEquals(EMAIL, text(owner, R.id.tvOwnerEmail));
        // Only the Drive rows count toward this size: root1 has 0 and a.mp3 has 5, so 5 is
        // formatted.
        assertEquals(new MediaUtils().formatSize(5), text(owner, R.id.tvShareFolderSize));  // Drive-known items
    }

    @Test
    public void moreMenuDownloadOfADriveFolderCreatesItHere() {
        // A Drive-only folder d2 inside root1, with no local directory yet.
        driveFile("d2", "root1", "Remote", 0, "", 0);
        ItemActivity activity = openFolder().get();
        row(list(activity), "Remote").findViewById(R.id.ivMore).performClick();
        // The more button starts MoreActivity for a result with request code 10.
        IntentForResult more = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, more.requestCode);
        Activity menu = open(MoreActivity.class, more.intent).get();
        menu.findViewById(R.id.moreDownload).performClick();
        // Passing the menu's result back makes ItemActivity create the directory and store its
        // path on row d2.
        shadowOf(activity).receiveResult(more.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        File remote = new File(dir, "Remote");
        assertTrue(remote.isDirectory());
        assertEquals(remote.getAbsolutePath(), new DriveDao(app).getFileById("d2").path);
    }

    /** FAB → the add sheet → taps one choice there and hands its result back. */
    private IntentForResult add(ItemActivity activity, int choice) {
        // The sheet must be finishing after the tap; its result goes back as RESULT_OK, and after
        // idling, whatever the activity started for a result next is returned.
        activity.findViewById(R.id.fab).performClick();
        IntentForResult sheetIntent = shadowOf(activity).getNextStartedActivityForResult();
        AddItemActivity sheet = open(AddItemActivity.class, sheetIntent.intent).get();
        sheet.findViewById(choice).performClick();
        assertTrue(sheet.isFinishing());
        shadowOf(activity).receiveResult(sheetIntent.intent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void newSubfolderRefusedWhenTheNameExistsOrPastTheSetDepth() {
        ItemActivity activity = openFolder().get();
        add(activity, R.id.add_folder);
        // The add-folder choice asks for a name, given here through answer.
        answer("New");
        assertTrue(new File(dir, "New").isDirectory());
        assertTrue(rows(list(activity)).contains("New"));
        add(activity, R.id.add_folder);
        // A second folder with the same name is refused with the error toast.
        answer("New");
        assertEquals(app.getString(R.string.error_new_folder), toast());

        MediaUtils.getPrefs(app).edit().putInt("folder_depth", 1).apply();
        // The sheet is opened as if from Sub with depth 1, so another level would pass the limit;
        // it toasts and stays open.
        Intent fromSubfolder = new Intent(app, AddItemActivity.class).putExtra("path", dir.getAbsolutePath() + "/Sub")
                .putExtra("folder_depth", 1);
        AddItemActivity sheet = open(AddItemActivity.class, fromSubfolder).get();
        sheet.findViewById(R.id.add_folder).performClick();
        assertEquals(app.getString(R.string.error_depth_folder), toast());
        assertFalse(sheet.isFinishing());
    }

    /** The recorder runs; what MediaRecorder would write to the temp file is written here. */
    private ActivityController<RecActivity> record(IntentForResult rec) throws IOException {
        // The recorder is started with request code 12, and its intent action holds the target
        // file path.
        assertEquals(12, rec.requestCode);
        ActivityController<RecActivity> recorder = open(RecActivity.class, rec.intent);
        // Five bytes, "voice", go to Temp under the external cache with the target's file name.
        write(new File(app.getExternalCacheDir(), "Temp/" + new File(rec.intent.getAction()).getName()), "voice");
        return recorder;
    }

    @Test
    public void recordingLandsInTheFolderAndCancelDiscardsIt() throws IOException {
        ItemActivity activity = openFolder().get();
        IntentForResult rec = add(activity, R.id.add_rec_audio);
        File target = new File(rec.intent.getAction());
        assertEquals(dir, target.getParentFile());
        // Recording names are REC_, eight digits, an underscore, six digits and .m4a.
        assertTrue(target.getName().matches("REC_\\d{8}_\\d{6}\\.m4a"));
        RecActivity recorder = record(rec).get();
        // Cancel returns RESULT_CANCELED and deletes both the target and the temp file.
        recorder.findViewById(R.id.tvCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertFalse(target.exists());
        assertFalse(new File(app.getExternalCacheDir(), "Temp/" + target.getName()).exists());

        rec = add(activity, R.id.add_rec_audio);
        ActivityController<RecActivity> controller = record(rec);
        recorder = controller.get();
        // Done finishes the recorder and moves the temp bytes to the target, hence a length of 5.
        recorder.findViewById(R.id.tvDone).performClick();
        assertTrue(recorder.isFinishing());
        TextView time = recorder.findViewById(R.id.tvRecTime);
        controller.pause().stop().destroy();
        // After destroy the label is cleared and two seconds of looper time pass; a timer still
        // running would write a time into it again.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", time.getText().toString());     // the timer stopped with the screen
        target = new File(rec.intent.getAction());
        assertEquals(5, target.length());
        // Only the result code is passed back; the list then shows the new recording.
        shadowOf(activity).receiveResult(rec.intent, shadowOf(recorder).getResultCode(), null);
        assertTrue(rows(list(activity)).contains(target.getName()));
    }
}
