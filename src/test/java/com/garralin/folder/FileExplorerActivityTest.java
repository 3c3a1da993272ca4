/*
 * Drives the file explorer and the screens it starts through taps on a real folder tree, then
 * checks what ends up on disk, in results and in toasts. Each test builds its tree in setUp, opens
 * the explorer with explorer(mode, folder), and acts on it through the touch, click and back
 * helpers. A copy, move, delete, zip or unzip runs through run(), which keeps the progress screen
 * going until it finishes and answers any overwrite dialogs it shows; progress() then hands that
 * result back to the explorer. The fields root, asked and Volumes.card are static and shared, so
 * each test resets the ones it uses before relying on them.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.answer;
import static com.garralin.folder.UserSteps.idle;
import static com.garralin.folder.UserSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.garralin.folder.Utils.FileCopyTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.SelectedFileAdapter;
import com.garralin.folder.database.AlbumDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;
import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The tall h1000dp screen lets every row of these short listings be laid out. row() and pos() can
 * only find rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FileExplorerActivityTest {
    /**
     * Set again by every setUp. Tests use it as the top of browsing: ".." from Docs lands here,
     * and back from here finishes the screen.
     */
    static File root;
    /**
     * After setUp, Docs holds Sub/x.txt ("x"), b.txt ("bb", 2 bytes) and a.txt ("a", 1 byte).
     */
    File docs;
    /**
     * This is the explorer under test. explorer() reassigns it, and so do tests that open a second
     * explorer from another screen.
     */
    FileExplorerActivity screen;
    /**
     * Kept so that tests can pause and resume the explorer, or destroy it and then read what it
     * saved.
     */
    ActivityController<FileExplorerActivity> controller;

    @Before
    public void setUp() throws IOException {
        // The storage root the explorer stops at is the volume of the app's external files folder.
        String dir = ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), "")[0].getAbsolutePath();
        // For a files folder under X/Android/data/... the root is X. The path must contain
        // "/Android/data/", because otherwise indexOf gives -1 and substring throws.
        root = new File(dir.substring(0, dir.indexOf("/Android/data/")));
        // Code that asks Environment for the external storage directory now sees this same root.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        docs = new File(root, "Docs");
        // The files are written in the order b.txt, a.txt, but browse expects Sub, then a.txt,
        // then b.txt. The listing order therefore comes from the explorer, not from creation
        // order.
        write(new File(docs, "Sub/x.txt"), "x");
        write(new File(docs, "b.txt"), "bb");
        write(new File(docs, "a.txt"), "a");
        TestDevice.setUp("me@example.com");
        // explorer(mode, null) opens at this saved folder. browse checks that the explorer writes
        // its last folder back here when it is destroyed.
        MediaUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("file_explorer_cur_folder", docs.getAbsolutePath()).apply();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs the work
     * it posted. The tests use mode 0 to browse, 1 to pick files (returns selected_files), 2 to
     * pick a folder (returns selected_folder) and 3 to pick a folder to register.
     */
    FileExplorerActivity explorer(int mode, File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class).putExtra("mode", mode);
        // With no folder extra, the explorer falls back to the saved file_explorer_cur_folder.
        if (folder != null)
            intent.putExtra("folder", folder.getAbsolutePath());
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        idle();
        return screen = controller.get();
    }

    String path() {
        return ((TextView) screen.findViewById(R.id.tvFolderName)).getText().toString();
    }

    /**
     * findViewByPosition gives null for a position that is not laid out, so callers then fail with
     * a NullPointerException.
     */
    View row(int position) {
        RecyclerView rv = screen.findViewById(R.id.rvFiles);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Only children that are laid out are searched. The result is the adapter position, so it can
     * be passed to touch(int, boolean). An unknown name throws an AssertionError that names it.
     */
    int pos(String name) {
        RecyclerView rv = screen.findViewById(R.id.rvFiles);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals(name))
                return rv.getChildAdapterPosition(rv.getChildAt(i));
        throw new AssertionError(name);
    }

    void touch(String name, boolean longPress) {
        touch(pos(name), longPress);
    }

    /** The end of a pull runs in the spinner's view animation, which Robolectric does not draw: call its listener. */
    void pull() throws ReflectiveOperationException {
        // Reads the private mListener field of the support SwipeRefreshLayout. If that field is
        // renamed, getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_refresh_wrapper))).onRefresh();
        idle();
    }

    /**
     * Clicks each floating button in menu_fab except select-all. Tests use it as the menu button:
     * in browse it leaves and re-enters selection, and in mode 2 it asks for a new folder name. A
     * second of looper time lets its delayed steps run.
     */
    void menuButton() {
        ViewGroup menu = screen.findViewById(R.id.menu_fab);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() != R.id.fab_check_all)
                menu.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void back() {
        // onBackPressed goes up one folder while inside Docs, and finishes the screen once at
        // root. browse relies on both.
        screen.onBackPressed();
        idle();
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * getLeft and getTop are relative to the RecyclerView, so the centre point lies in the frame
     * the events are dispatched to. DOWN and UP share down time t.
     */
    void touch(int position, boolean longPress) {
        RecyclerView rv = screen.findViewById(R.id.rvFiles);
        View v = row(position);
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting 100 ms past the long-press timeout before UP lets the long-press callback fire
        // first. A plain touch sends UP at once, so it is taken as a tap.
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A tap's click is posted after UP, so a second of looper time is needed before the caller
        // checks its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the files in the selection strip, in the order they were selected.
     */
    ArrayList<File> strip() {
        RecyclerView rv = screen.findViewById(R.id.rvSelectFiles);
        return ((SelectedFileAdapter) rv.getAdapter()).getSelectedFiles();
    }

    boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Static because run() is static. run() clears it on each call and fills it with the tvName
     * text of each overwrite dialog, in the order the dialogs appear.
     */
    static ArrayList<String> asked = new ArrayList<>();

    /** Runs a ProgressDialogActivity to its end, pressing the given buttons of the overwrite dialogs it shows (their files go to asked). */
    static ProgressDialogActivity run(Intent intent, int... answers) throws InterruptedException {
        asked.clear();
        ProgressDialogActivity p = UserSteps.open(ProgressDialogActivity.class, intent).get();
        int k = 0;
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds of sleep. The sleep lets
        // the copy thread advance, and idle() delivers its posted progress.
        for (int n = 0; n < 1000 && !p.isFinishing(); n++) {
            Thread.sleep(10);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning an answered dialog, so the isShowing check stops one
            // dialog from being answered twice. A dialog beyond the answers given makes
            // answers[k++] throw.
            if (d instanceof ProgressDialogActivity.OverwriteDialog && d.isShowing()) {
                asked.add(((TextView) d.findViewById(R.id.tvName)).getText().toString());
                d.findViewById(answers[k++]).performClick();
            }
        }
        // Fails the test if the operation never finished within the rounds.
        assertTrue(p.isFinishing());
        return p;
    }

    /** Runs the file operation the explorer started and hands its result back. */
    void progress() throws InterruptedException {
        // The explorer started the progress screen for a result. Feeding back the same intent with
        // the progress screen's code and data is what ends paste mode and clears the strip, as
        // newFolderAndCopy checks.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ProgressDialogActivity p = run(intent);
        shadowOf(screen).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    /**
     * Each entry holds its own name as content, for example "d/x.txt" holds "d/x.txt", so unzip
     * tests can see which entry landed where. Names ending in "/" are still written with bytes.
     */
    static File zip(File file, String... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : entries) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();
        return file;
    }

    static String read(File file) throws IOException {
        // Uses the platform default charset. The contents read in these tests are ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void browse() throws Exception {
        explorer(0, null);
        assertEquals(docs.getAbsolutePath(), path());
        assertEquals("..", rowText(0, R.id.tvName));
        assertEquals("Sub", rowText(1, R.id.tvName));
        // The Sub row counts its single child, x.txt. The a.txt row shows its size of 1 byte.
        assertEquals("1 items", rowText(1, R.id.tvCount));
        assertEquals("a.txt", rowText(2, R.id.tvName));
        assertEquals("1 B", rowText(2, R.id.tvCount));
        assertFalse(rowText(2, R.id.tvDate).isEmpty());
        touch(1, false);
        assertEquals(new File(docs, "Sub").getAbsolutePath(), path());
        back();
        assertEquals(docs.getAbsolutePath(), path());
        // Row 0 is "..", which goes from Docs up to root.
        touch(0, false);
        assertEquals(root.getAbsolutePath(), path());
        click(R.id.ivFolderTree);
        assertTrue(shown(R.id.layoutFolderSelect));
        RecyclerView tree = screen.findViewById(R.id.rvFolderSelect);
        for (int i = 0; i < tree.getChildCount(); i++)
            if (((TextView) tree.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals("Docs"))
                tree.getChildAt(i).performClick();
        idle();
        assertEquals(docs.getAbsolutePath(), path());
        // c.txt is created after the listing was drawn, so it only appears through the refresh.
        write(new File(docs, "c.txt"), "");
        pull();
        assertEquals(screen.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());
        // Rows are "..", Sub, a.txt, b.txt, c.txt, which puts c.txt at position 4.
        assertEquals("c.txt", rowText(4, R.id.tvName));
        back();
        // The first back goes from Docs to root, and the second one at root finishes the screen.
        back();
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Root was the last folder shown, so that is the value saved on destroy.
        assertEquals(root.getAbsolutePath(), MediaUtils.getPrefs(screen).getString("file_explorer_cur_folder", null));
    }

    @Test
    public void unmountedVolume() {
        explorer(0, null);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNKNOWN);    // its app folder comes back null
        // Even with the volume's state unknown, going up from Docs still stops at root.
        back();
        assertEquals(root.getAbsolutePath(), path());
    }

    @Test
    public void select() throws IOException {
        write(new File(docs, "z.zip"), "");
        explorer(0, docs);
        touch("a.txt", true);
        assertEquals(Arrays.asList(new File(docs, "a.txt")), strip());
        // With a single file selected, rename, share and zip are offered, and unzip is hidden
        // because a.txt is not a zip.
        assertTrue(shown(R.id.fileRename) && shown(R.id.fileShare) && shown(R.id.fileZip) && !shown(R.id.fileUnzip));
        touch("b.txt", false);
        // Once in selection, a plain tap adds a row to the selection, even the Sub folder, instead
        // of opening it.
        touch("Sub", false);
        assertEquals(3, strip().size());
        assertFalse(shown(R.id.fileRename) || shown(R.id.fileShare));
        click(R.id.fab_check_all);
        // Select-all gives 4: Sub, a.txt, b.txt and z.zip. The ".." row is never selected.
        assertEquals(4, strip().size());
        click(R.id.fab_check_all);
        assertEquals(0, strip().size());
        assertTrue(shown(R.id.fileRename) && shown(R.id.fileShare));
        // Clearing with select-all keeps the screen in selection mode, so this tap selects z.zip
        // instead of opening it. With only a zip selected, unzip replaces zip.
        touch("z.zip", false);
        assertTrue(!shown(R.id.fileZip) && shown(R.id.fileUnzip));
        RecyclerView rv = screen.findViewById(R.id.rvSelectFiles);
        View chosen = rv.getChildAt(0);
        chosen.performClick();
        // The second tap on the same strip item must neither remove another file nor fail.
        chosen.performClick();    // tapped again while its removal is pending
        idle();
        assertEquals(0, strip().size());
        // The menu button leaves selection and enters it again, with a new selection.
        touch("b.txt", false);
        menuButton();
        // Two presses leave selection and enter it again, which drops b.txt. The later tap then
        // starts a new selection holding only a.txt.
        menuButton();
        touch("a.txt", false);
        assertEquals(Arrays.asList(new File(docs, "a.txt")), strip());
        // The folder is deleted by another app while selecting: its rows are not left to tap.
        Files.walk(docs.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // pause and resume make the explorer read the folder again. It is gone, so the list is
        // empty, not even a ".." row.
        controller.pause().resume();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvFiles)).getAdapter().getItemCount());
    }

    /** The device's storage volumes: the first one, then a card, null while it is not mounted. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Volumes extends ShadowContextImpl {
        /**
         * Set by the test before each explorer opens. The shadow returns this as the second
         * volume's files folder.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The array always has two entries: the app's real first folder, then card, which may
            // be null.
            return new File[] {super.getExternalFilesDirs(type)[0], card};
        }
    }

    /** The folder tree shows the folder opened, also on a card; a tap opens a folder and a second quick tap is dropped. */
    @Test
    @Config(shadows = Volumes.class)
    public void folderTree() {
        // The card folder sits beside root, not under it, so it is a separate volume.
        File music = new File(root.getParentFile(), "card/Music");
        music.mkdirs();
        // Opening Music with no second volume must still work.
        Volumes.card = null;
        explorer(2, music);
        // From this files path the card's volume is root's parent plus "card", which contains
        // Music, so the tree can list Music.
        Volumes.card = new File(music.getParentFile(), "Android/data/com.garralin.folder/files/Download");
        explorer(2, music);
        assertTrue(UserSteps.rows(screen.findViewById(R.id.rvFolderSelect)).contains("Music"));

        // In gives Docs2 a child, so expanding Docs2 would add a row.
        File docs2 = new File(root, "Docs2/In");
        docs2.mkdirs();
        explorer(0, null);
        click(R.id.ivFolderTree);
        RecyclerView tree = screen.findViewById(R.id.rvFolderSelect);
        // Both rows are taken before either tap, so the second tap hits a row from the old layout.
        View docsRow = UserSteps.row(tree, "Docs"), docs2Row = UserSteps.row(tree, "Docs2");
        docsRow.performClick();
        docs2Row.performClick();    // before the tree is laid out again
        idle();
        List<String> names = UserSteps.rows(tree);
        int at = names.indexOf("Docs");
        // The dropped second tap leaves Docs2 collapsed. Docs's child Sub follows Docs, and In
        // does not appear.
        assertEquals(Arrays.asList("Docs", "Sub", "Docs2"), names.subList(at, at + 3));
        // Docs2 is deleted by another app while listed; the tree is drawn again on the next tap.
        assertTrue(docs2.delete() && docs2.getParentFile().delete());
        UserSteps.row(tree, "Sub").performClick();
        // Reading the rows again draws the tree after the tap on Sub. Drawing it must cope with
        // Docs2 having vanished.
        UserSteps.rows(tree);
        assertEquals(new File(docs, "Sub").getAbsolutePath(), path());
    }

    @Test
    public void newFolderAndCopy() throws Exception {
        explorer(0, null);
        touch("a.txt", true);
        touch("Sub", false);
        click(R.id.fileCopy);
        // Copy switches the bottom bar from the file menu to the paste bar.
        assertTrue(shown(R.id.layoutFilePaste) && !shown(R.id.layoutFileMenu));
        touch("..", false);
        click(R.id.fileNewFolder);
        answer("T");
        File t = new File(root, "T");
        assertTrue(t.isDirectory());
        // A duplicate "T" and an empty name both fail with the same toast. The reset makes each
        // round check only its own toast.
        for (String name : new String[] {"T", ""}) {
            click(R.id.fileNewFolder);
            answer(name);
            assertEquals(screen.getString(R.string.error_new_folder), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // An a.txt and a Sub already in T make both pasted items clash.
        write(new File(t, "a.txt"), "old");
        new File(t, "Sub").mkdirs();
        touch("T", false);
        click(R.id.filePaste);
        progress();
        // A clashing copy gets " (Copy 1)" before the extension, so a.txt becomes "a (Copy
        // 1).txt". The existing a.txt keeps "old", and the sources stay in Docs.
        assertEquals("a", read(new File(t, "a (Copy 1).txt")));
        assertEquals("x", read(new File(t, "Sub (Copy 1)/x.txt")));
        assertEquals("old", read(new File(t, "a.txt")));
        assertTrue(new File(docs, "a.txt").exists() && new File(docs, "Sub/x.txt").exists());
        assertTrue(strip().isEmpty() && shown(R.id.layoutFileMenu));
    }

    @Test
    public void copyIntoItself() throws Exception {
        explorer(0, null);
        touch("..", false);
        touch("Docs", true);
        click(R.id.fileCopy);
        // In paste mode a plain tap opens the folder, which here goes into Docs and then into its
        // Sub.
        touch("Docs", false);
        touch("Sub", false);
        click(R.id.filePaste);
        progress();
        // Pasting Docs into its own Sub creates nothing there.
        assertFalse(new File(docs, "Sub/Docs").exists());
    }

    @Test
    public void move() throws Exception {
        // Writing b.txt also creates Docs2, with a b.txt that the moved b.txt will clash with.
        write(new File(root, "Docs2/b.txt"), "old");
        explorer(0, null);
        touch("Sub", true);
        touch("b.txt", false);
        click(R.id.fileMove);
        touch("..", false);
        touch("Docs2", false);
        click(R.id.filePaste);
        progress();
        assertEquals("x", read(new File(root, "Docs2/Sub/x.txt")));
        // A move that clashes is named " (Moved 1)". Sub moves whole, and nothing is left behind
        // in Docs.
        assertEquals("bb", read(new File(root, "Docs2/b (Moved 1).txt")));
        assertFalse(new File(docs, "Sub").exists() || new File(docs, "b.txt").exists());
    }

    @Test
    public void delete() throws Exception {
        explorer(0, null);
        touch("Sub", true);
        touch("a.txt", false);
        click(R.id.fileRemove);
        // Answers the delete confirmation before the operation starts.
        answer(null);
        progress();
        assertFalse(new File(docs, "Sub").exists() || new File(docs, "a.txt").exists());
        assertTrue(new File(docs, "b.txt").exists() && strip().isEmpty());
    }

    @Test
    public void rename() {
        explorer(0, null);
        touch("a.txt", true);
        click(R.id.fileRename);
        // The name is taken, so the rename is refused with exist_rename. answer() returns the text
        // the dialog first showed, the old name a.txt.
        assertEquals("a.txt", answer("b.txt"));
        assertEquals(screen.getString(R.string.exist_rename), ShadowToast.getTextOfLatestToast());
        click(R.id.fileRename);
        answer("c.txt");
        assertFalse(new File(docs, "a.txt").exists());
        // The successful rename also clears the selection strip.
        assertTrue(new File(docs, "c.txt").exists() && strip().isEmpty());
    }

    @Test
    public void zipSelection() throws Exception {
        write(new File(docs, "Docs.zip"), "");
        explorer(0, null);
        touch("a.txt", true);
        touch("Sub", false);
        click(R.id.fileZip);
        answer("Docs");
        // Docs.zip already exists, so the name Docs is refused.
        assertEquals(screen.getString(R.string.exist_rename), ShadowToast.getTextOfLatestToast());
        click(R.id.fileZip);
        // On the second try the dialog offers "Docs (Archive 1)", and it is accepted unchanged.
        assertEquals("Docs (Archive 1)", answer(null));
        progress();
        ZipFile zip = new ZipFile(new File(docs, "Docs (Archive 1).zip"));
        ArrayList<String> names = new ArrayList<>();
        for (ZipEntry e : Collections.list(zip.entries()))
            names.add(e.getName());
        zip.close();
        // Entries are sorted because only their names are checked, not their order. Sub's file
        // keeps its folder prefix.
        Collections.sort(names);
        assertEquals(Arrays.asList("Sub/x.txt", "a.txt"), names);
    }

    @Test
    public void share() {
        // Without this mapping the send intent would have no text/plain type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        explorer(0, null);
        touch("a.txt", true);
        click(R.id.fileShare);
        // The send intent is wrapped in the started intent's EXTRA_INTENT. One file goes as
        // ACTION_SEND with its file Uri.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(new File(docs, "a.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        touch("a.txt", true);
        touch("b.txt", false);
        click(R.id.fileShare);
        send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two selected files give ACTION_SEND_MULTIPLE carrying two Uris.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void pick() {
        explorer(1, docs);
        // Pick mode shows Done and hides the folder tree icon.
        assertTrue(shown(R.id.btDone) && !shown(R.id.ivFolderTree));
        touch("a.txt", false);
        touch("Sub", false);
        // Files are picked by plain taps, while Sub opens, so x.txt is picked from inside it.
        touch("x.txt", false);
        click(R.id.btDone);
        // The result keeps files in the order they were tapped, across folders.
        assertEquals(Arrays.asList(new File(docs, "a.txt"), new File(docs, "Sub/x.txt")), shadowOf(screen).getResultIntent().getSerializableExtra("selected_files"));

        explorer(2, root);
        // In folder-pick mode the menu button asks for a new folder name.
        menuButton();
        answer("New");
        assertTrue(new File(root, "New").isDirectory());
        touch("Docs", false);
        click(R.id.btDone);
        // The folder returned is Docs.
        assertEquals(docs.getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("selected_folder"));
    }

    @Test
    public void pickFolderToRegister() {
        File own = new File(MediaUtils.rootDir, "Mine");
        own.mkdirs();
        // Registers Docs in the folder table while the explorer is open on a folder inside
        // MediaUtils.rootDir.
        new FolderDao(screen = explorer(3, own)).insertFolder(new Folder("Docs", docs.getAbsolutePath(), null, null, null, 0, 0, 0, 0, 0, 0, 0, false, 0, null, false));
        click(R.id.btDone);
        // Done stays refused for a folder inside MediaUtils.rootDir.
        assertFalse(screen.isFinishing());
        explorer(3, docs);
        click(R.id.btDone);
        // Done stays refused for Docs, which is registered.
        assertFalse(screen.isFinishing());
        touch("Sub", false);
        click(R.id.btDone);
        // Sub is neither, so Done finishes with RESULT_OK and its path.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(new File(docs, "Sub").getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("selected_folder"));
    }

    @Test
    public void unzip() throws Exception {
        // The archive holds a directory entry "d/", a file inside it and a top-level file.
        zip(new File(docs, "z.zip"), "d/", "d/x.txt", "y.txt");
        explorer(0, null);
        // The mapping is added before the tap. With a zip type, a plain tap in browse starts the
        // unzip screen instead of selecting.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        touch("z.zip", false);
        UnzipActivity u = UserSteps.open(UnzipActivity.class, shadowOf(screen).getNextStartedActivity()).get();
        RecyclerView charsets = u.findViewById(R.id.rvCharset);
        assertEquals("UTF-8", ((UnzipActivity.CharsetAdapter) charsets.getAdapter()).getSelectedCharset());
        // The list counts all three entries, the directory entry included.
        assertEquals(3, ((RecyclerView) u.findViewById(R.id.rvFileList)).getAdapter().getItemCount());

        u.findViewById(R.id.tvFolderSelect).performClick();
        Intent pick = shadowOf(u).getNextStartedActivityForResult().intent;
        // The target is chosen through the explorer in folder-pick mode (2), whose result is fed
        // back below.
        assertEquals(2, pick.getIntExtra("mode", 0));
        screen = UserSteps.open(FileExplorerActivity.class, pick).get();
        touch("Sub", false);
        click(R.id.btDone);
        shadowOf(u).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        u.findViewById(R.id.tvDone).performClick();
        run(shadowOf(u).getNextStartedActivity());
        // Entries go into a folder named after the archive, z, inside the chosen Sub.
        assertEquals("d/x.txt", read(new File(docs, "Sub/z/d/x.txt")));
        assertEquals("y.txt", read(new File(docs, "Sub/z/y.txt")));
    }

    @Test
    public void unzipClashesAndEscapes() throws Exception {
        File target = new File(root, "out");
        for (String name : new String[] {"a", "b", "c"})
            write(new File(target, name), "old");
        // The second archive holds an entry that climbs out of the target through "../", and a
        // plain entry d.
        ArrayList<File> zips = new ArrayList<>(Arrays.asList(zip(new File(docs, "z.zip"), "a", "b", "c"), zip(new File(docs, "evil.zip"), "../evil", "d")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressDialogActivity.class).putExtra("files", zips)
                .putExtra("path", target.getAbsolutePath()).putExtra("charset", "UTF-8").putExtra("make_folder", false).putExtra("request_type", 5);
        // Answers go to the dialogs in order: skip for a, rename for b, overwrite for c.
        run(intent, R.id.tvSkip, R.id.tvRename, R.id.tvOverwrite);
        assertEquals(Arrays.asList(new File(target, "a").getPath(), new File(target, "b").getPath(), new File(target, "c").getPath()), asked);
        assertEquals("old", read(new File(target, "a")));
        assertEquals("old", read(new File(target, "b")));
        // Rename kept the old b and wrote the archive's b as "b (Copy 1)". Overwrite replaced c
        // with the archive's content.
        assertEquals("b", read(new File(target, "b (Copy 1)")));
        assertEquals("c", read(new File(target, "c")));
        // Neither entry of the second archive is written: not the one above target, and not d.
        assertFalse(new File(root, "evil").exists() || new File(target, "d").exists());
    }

    @Test
    @Config(qualifiers = "zh")
    public void unzipChineseNames() throws Exception {
        // The entry name is stored in GB2312, not UTF-8.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(docs, "z.zip")), Charset.forName("GB2312"));
        out.putNextEntry(new ZipEntry("\u4e2d\u6587.txt"));
        out.close();
        ArrayList<File> files = new ArrayList<>(Arrays.asList(new File(docs, "z.zip")));
        // No folder is chosen, so the archive is extracted beside itself, into docs/z.
        UnzipActivity u = UserSteps.open(UnzipActivity.class, new Intent(RuntimeEnvironment.getApplication(), UnzipActivity.class).putExtra("files", files)).get();
        u.findViewById(R.id.tvDone).performClick();
        run(shadowOf(u).getNextStartedActivity());
        // The name is read back correctly only if the zh locale led the unzip screen to decode
        // with a matching charset.
        assertTrue(new File(docs, "z/\u4e2d\u6587.txt").exists());
    }

    /** Chooses Files in the drawer of the folder screen; returns the screen it started, past the permission screen. */
    static Intent drawerFiles(FolderActivity f) {
        DrawerLayout drawer = f.findViewById(R.id.drawer_layout);
        // Opens without animation, so the menu action runs on an open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        ((NavigationView) f.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_file, 0);
        // The drawer's closing slide is not drawn under Robolectric: end it at once.
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        Intent next;
        do {
            next = shadowOf(f).getNextStartedActivity();
        } while (next != null && next.getComponent().getClassName().equals(PermissionActivity.class.getName()));
        return next;
    }

    @Test
    public void drawerOpensFiles() {
        Intent folders = new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class);
        FolderActivity f = UserSteps.open(FolderActivity.class, folders).get();
        Intent next = drawerFiles(f);
        assertEquals(FileExplorerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("mode", -1));
        // Choosing Files also finishes the folder screen.
        assertTrue(f.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new folder screen, built after the permission is denied.
        f = Robolectric.buildActivity(FolderActivity.class, folders).setup().get();    // its permission screen left unanswered
        idle();
        assertEquals(null, drawerFiles(f));
        // Without the permission nothing opens, and the folder screen only shows a toast.
        assertEquals(f.getString(R.string.folder_permission_request), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once granted, the same screen opens the explorer.
        assertEquals(FileExplorerActivity.class.getName(), drawerFiles(f).getComponent().getClassName());  // chosen again once granted
    }

    @Test
    public void cancelledCopyLeavesNoFileOrAlbumRow() throws Exception {
        // Sets the flag on the copy's first broadcast and swallows it, so the copy ends mid-way.
        Context cancelling = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendBroadcast(Intent intent) {
                FileCopyTask.cancelled = true;  // the user cancels on the first progress shown
            }
        };
        File copy = new File(root, "T/s.mp3");
        // write returns the file, which becomes the copy's source.
        new MediaUtils().copyFileToDir(cancelling, write(new File(docs, "s.mp3"), "song"), copy.getParent());
        assertFalse(copy.exists());
        // The cancelled copy leaves no file and no album row for its target path.
        assertEquals(null, new AlbumDao(cancelling).getAlbumEntry(copy.getAbsolutePath()));
    }
}
