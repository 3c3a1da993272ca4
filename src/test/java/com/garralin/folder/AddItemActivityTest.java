/*
 * Drives AddItemActivity's choices under Robolectric against a content provider registered under
 * the "media" authority, which keeps images, video and audio rows in an in-memory SQLite database.
 * Each test opens the sheet from the subfolder Sub of a registered folder, taps a choice and
 * checks the intent it starts. It then feeds back a result the way the camera, recorder, media
 * picker or file explorer would. Copies run off the main thread, so waitFor polls the target files
 * until each holds its full content.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.MediaAdapter;
import com.garralin.folder.database.MediaFolder;
import com.garralin.folder.database.Folder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** The add sheet's camera, video, device media and file choices. */
@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest {
    /**
     * The registered folder is Music in the app's external files dir, and Sub is the path the
     * sheet is opened from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    private File dir;
    private File sub;
    private MediaStoreStandIn media;

    /** The device's media store: tables images, video and audio by the content URI's second segment. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives a database that lives only in memory, so each test
         * starts with empty tables.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Only the id columns are typed; the others take whatever add or the queries put in
            // them.
            for (String table : new String[]{"images", "video", "audio"})
                db.execSQL("create table " + table + " (_id integer, _data, bucket_id integer, bucket_display_name, date_added, width, height)");
            return true;
        }

        /**
         * The file's content is its own name, which waitFor relies on. date_added equals the id,
         * so a higher id counts as newer.
         */
        void add(String table, long id, File file, long bucket, String bucketName) throws IOException {
            write(file, file.getName());
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("_data", file.getAbsolutePath());
            row.put("bucket_id", bucket);
            row.put("bucket_display_name", bucketName);
            row.put("date_added", id);
            db.insert(table, null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String last = uri.getLastPathSegment();
            if (last.matches("\\d+"))
                selection = "_id = " + last;
            // The second path segment names the table: for external/video/media/7 it is video.
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        /** MediaStore.scanFile, which Android calls for a file:// capture output: the file URI is kept. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the scanned path as a file URI under Intent.EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws IOException {
        TestDevice.setUp("me@example.com");
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        dir = new File(app.getExternalFilesDir(null), "Music");
        sub = new File(dir, "Sub");
        // mkdirs creates both Music and Sub.
        sub.mkdirs();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** The sheet as ItemActivity opens it from the subfolder Sub of the registered folder. */
    private AddItemActivity sheet() {
        // Only the path is set; every other Folder field keeps its default.
        Folder folder = new Folder();
        folder.path = dir.getAbsolutePath();
        Intent intent = new Intent(app, AddItemActivity.class).putExtra("folder", folder)
                .putExtra("path", sub.getAbsolutePath()).putExtra("folder_depth", 1);
        return open(AddItemActivity.class, intent).get();
    }

    private static IntentForResult tap(Activity sheet, int choice) {
        sheet.findViewById(choice).performClick();
        // Returns the activity the click started for a result, or null if it started none.
        return shadowOf(sheet).getNextStartedActivityForResult();
    }

    private void waitFor(File... files) throws InterruptedException {
        // Polls for up to 10 seconds, every 10 ms, running queued main-thread work between checks.
        // A file counts as copied once its length equals its name's: p2.jpg is done at 6 bytes.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            boolean all = true;
            for (File file : files)
                all &= file.length() == file.getName().length();  // each test file holds its own name
            if (all)
                return;
        }
        throw new AssertionError("not copied: " + Arrays.toString(files));
    }

    @Test
    public void photoAndVideoCapturesLandInTheFolder() throws IOException {
        AddItemActivity sheet = sheet();
        IntentForResult camera = tap(sheet, R.id.add_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture target is passed as a file URI in EXTRA_OUTPUT and must lie in Sub.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(sub, photo.getParentFile());
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        write(photo, "jpeg");  // the camera app writes where it was told
        shadowOf(sheet).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(sheet.isFinishing());
        // The capture sets the shared preference "update" so the folder list is refreshed.
        assertTrue(MediaUtils.getPrefs(app).getBoolean("update", false));

        // the video recorder saves where it likes and returns a media store URI
        sheet = sheet();
        IntentForResult video = tap(sheet, R.id.add_rec_video);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // Recorded into DCIM/Camera as row 7 of the video table, outside the registered folder.
        File recorded = new File(dcim, "Camera/v.mp4");
        media.add("video", 7, recorded, 11, "Camera");
        shadowOf(sheet).receiveResult(video.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertTrue(sheet.isFinishing());
        // The recording is moved, not copied: the source is gone.
        assertFalse(recorded.exists());
        String[] moved = dir.list((d, name) -> name.matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, moved.length);  // into the registered folder itself
        // 5 bytes is the length of "v.mp4", the content add wrote.
        assertEquals(5, new File(dir, moved[0]).length());

        sheet = sheet();
        video = tap(sheet, R.id.add_rec_video);
        // Row 99 does not exist, so the sheet shows rec_video_error and stays open.
        shadowOf(sheet).receiveResult(video.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/99")));
        assertEquals(app.getString(R.string.rec_video_error), toast());
        assertFalse(sheet.isFinishing());
    }

    @Test
    public void deviceMediaPickedPerItemOrWholeAlbumIsCopiedIntoTheFolder() throws Exception {
        // Both Camera rows carry the bucket name Z, yet the album list shows Camera, so the shown
        // name comes from the file's folder rather than bucket_display_name.
        media.add("images", 1, new File(dcim, "Camera/p1.jpg"), 11, "Z");
        media.add("images", 2, new File(dcim, "Camera/p2.jpg"), 11, "Z");
        media.add("images", 3, new File(dcim.getParentFile(), "Shots/s1.jpg"), 22, "Shots");
        File gone = new File(dcim.getParentFile(), "Gone/x.jpg");
        // Row 4 points at a file and folder deleted below, so its album must not be listed.
        media.add("images", 4, gone, 33, "Gone");
        gone.delete();
        gone.getParentFile().delete();

        AddItemActivity sheet = sheet();
        IntentForResult pick = tap(sheet, R.id.add_image);
        assertEquals(2, pick.intent.getIntExtra("type", -1));
        ActivityController<MediaSelectActivity> picker = open(MediaSelectActivity.class, pick.intent);
        MediaSelectActivity albums = picker.get();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.rvFolderList);
        assertEquals(Arrays.asList("Camera", "Shots"), texts(albumList, R.id.tvFolderName));  // DCIM first, gone album dropped
        assertEquals(Arrays.asList("(2)", "(1)"), texts(albumList, R.id.tvItemCount));
        // p1 is the cover, being the oldest in Camera with date_added 1.
        assertEquals("p1.jpg", MediaSelectActivity.folderManager.folders.get(0).coverItem.name);

        albumList.getChildAt(1).performLongClick();  // the whole album Shots
        albumList.getChildAt(0).performClick();
        // Pausing the picker mirrors it going to the background while ItemSelectActivity is on
        // top.
        picker.pause();
        ItemSelectActivity items = open(ItemSelectActivity.class, shadowOf(albums).getNextStartedActivity()).get();
        RecyclerView itemList = laidOut((RecyclerView) items.findViewById(R.id.rvItemList));
        itemList.getChildAt(0).performClick();  // newest first: p2
        assertEquals("1 selected", ((TextView) items.findViewById(R.id.tvTitle)).getText().toString());
        items.findViewById(R.id.btDone).performClick();
        picker.resume();
        albumList.getChildAt(0).performClick();      // tapped before the list is laid out again
        albumList.getChildAt(0).performLongClick();
        // After these taps only p2.jpg and s1.jpg are copied, as the checks below show.
        albums.findViewById(R.id.btDone).performClick();
        assertEquals("2 selected", ((TextView) albums.findViewById(R.id.tvTitle)).getText().toString());

        // The result carries no data intent.
        shadowOf(sheet).receiveResult(pick.intent, Activity.RESULT_OK, null);
        waitFor(new File(sub, "p2.jpg"), new File(sub, "s1.jpg"));
        assertFalse(new File(sub, "p1.jpg").exists());
        assertTrue(sheet.isFinishing());
        boolean progress = false;
        // At least one UPDATE_FILE_STATE broadcast must carry state 11.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            progress |= "com.garralin.folder.UPDATE_FILE_STATE".equals(sent.getAction()) && sent.getIntExtra("state", 0) == 11;
        assertTrue(progress);
    }

    @Test
    public void audioAlbumListsItsItemsWhateverItsCoverIsNamed() throws Exception {
        File rec = new File(app.getExternalFilesDir(null), "Rec");
        // Row 1 is older than row 2 by date_added, so a.3gp becomes the cover.
        media.add("audio", 1, new File(rec, "a.3gp"), 0, null);  // the oldest is the cover, a video by its name
        media.add("audio", 2, new File(rec, "b.mp3"), 0, null);
        // The album path ends in a slash.
        MediaFolder album = new MediaFolder(rec.getAbsolutePath() + "/");
        album.loadCover(app);
        // Both audio rows are listed, not just those matching the cover's kind.
        assertEquals(2, new MediaAdapter(app, null, album).getItemCount());
    }

    @Test
    public void pickedFilesAreCopiedIntoTheFolder() throws Exception {
        AddItemActivity sheet = sheet();
        IntentForResult explorer = tap(sheet, R.id.add_file);
        assertEquals(FileExplorerActivity.class.getName(), explorer.intent.getComponent().getClassName());
        // The explorer is opened with mode 1.
        assertEquals(1, explorer.intent.getIntExtra("mode", 0));
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ArrayList<File> picked = new ArrayList<>(Arrays.asList(write(new File(download, "doc.pdf"), "doc.pdf"),
                write(new File(download, "notes.txt"), "notes.txt")));
        // The picked files travel as a serializable ArrayList of File under selected_files.
        shadowOf(sheet).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent().putExtra("selected_files", picked));
        waitFor(new File(sub, "doc.pdf"), new File(sub, "notes.txt"));
        assertTrue(picked.get(0).exists());  // copied, not moved
    }
}
