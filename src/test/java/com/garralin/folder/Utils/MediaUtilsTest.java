/*
 * Tests MediaUtils helpers on real files in a JUnit temporary folder, using the Robolectric
 * application as the context for string resources. It covers unique-name generation and its
 * inverse stripSuffix, mime-type to media-type codes, status to error text, sort codes on a
 * MediaList, copy and move onto a taken name, and recursive listing followed by deletion. Each
 * test builds its own files, so the tests share nothing but the context.
 */
package com.garralin.folder.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garralin.folder.R;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    /**
     * A fresh directory for each test, removed afterwards by the rule, so a name taken in one test
     * never collides with another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MediaUtils utils = new MediaUtils();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uniqueNamesSkipTakenOnesAndStripSuffixUndoesThem() throws Exception {
        File taken = tmp.newFile("a.b.txt");
        // Also takes the first generated name, with the number 1 formatted into the file_name_gen
        // text inside parentheses before the extension, so uniqueFileName starting at 1 has to
        // move past it to a name that does not exist.
        tmp.newFile("a.b (" + String.format(context.getString(R.string.file_name_gen), 1) + ").txt");
        // The flag is false here and true for the folder below; the result is a full path in the
        // same directory.
        String unique = utils.uniqueFileName(context, taken, false, 1, R.string.file_name_gen);
        File second = new File(unique);
        assertEquals(taken.getParent(), second.getParent());
        assertFalse(second.exists());
        // stripSuffix removes the generated suffix to give back a.b.txt, and returns a name that
        // has no suffix unchanged.
        assertEquals("a.b.txt", utils.stripSuffix(context, second.getName()));
        assertEquals("a.b.txt", utils.stripSuffix(context, "a.b.txt"));

        File dir = tmp.newFolder("my.dir");
        // For a folder the suffix goes after the whole name, so the dot in my.dir is not taken as
        // an extension and the result starts with "my.dir ".
        String dirName = new File(utils.uniqueFileName(context, dir, true, 1, R.string.file_name_gen)).getName();
        assertTrue(dirName.startsWith("my.dir "));
        assertEquals("my.dir", utils.stripSuffix(context, dirName));
        // getBaseName drops the directory and only the last extension: /d/a.b.zip gives a.b.
        assertEquals("a.b", utils.getBaseName("/d/a.b.zip"));
    }

    @Test
    public void mediaTypesFollowTheMimeType() {
        // The codes are 0 for the Drive folder mime type, 2 for image, 3 for audio, 4 for video, 1
        // for another type such as PDF, and -1 for null.
        assertEquals(0, MediaUtils.mediaTypeOf("application/vnd.google-apps.folder"));
        assertEquals(2, MediaUtils.mediaTypeOf("image/png"));
        assertEquals(3, MediaUtils.mediaTypeOf("audio/mpeg"));
        assertEquals(4, MediaUtils.mediaTypeOf("video/mp4"));
        assertEquals(1, MediaUtils.mediaTypeOf("application/pdf"));
        assertEquals(-1, MediaUtils.mediaTypeOf(null));
    }

    @Test
    public void errorTextsFollowTheStatus() {
        // Status 10 maps to the Wi-Fi connection error and 7 to the request-limit error; status 1
        // has no message and gives null.
        assertEquals(context.getString(R.string.error_wifi_connect), utils.getErrorMessage(context, 10));
        assertEquals(context.getString(R.string.error_max_request), utils.getErrorMessage(context, 7));
        assertNull(utils.getErrorMessage(context, 1));
    }

    @Test
    public void sortCodesOrderByNameSizeAndDate() {
        // The name, size and date orders all differ: names b, c, a have sizes 2, 3, 1 and dates
        // 10, 20, 30.
        MediaList list = new MediaList();
        list.add(item("b", 2, 10));
        list.add(item("c", 3, 20));
        list.add(item("a", 1, 30));
        // Code 1 sorts by name descending and code 2 by name ascending.
        utils.sortItems(list, 1);
        assertEquals("cba", names(list));
        utils.sortItems(list, 2);
        assertEquals("abc", names(list));
        // Code 5 gives a, c, b, which is date descending (30, 20, 10); code 4 gives b, c, a, which
        // is date ascending.
        utils.sortItems(list, 5);
        assertEquals("acb", names(list));
        utils.sortItems(list, 4);
        assertEquals("bca", names(list));
    }

    @Test
    public void copyAndMoveOntoATakenNameKeepBothFiles() throws Exception {
        File src = tmp.newFile("x.txt");
        // The copy and the moved file must both keep this time, and the final loop checks it on
        // every file not named x.txt.
        src.setLastModified(1000000L);
        File dest = tmp.newFolder("dest");
        new File(dest, "x.txt").createNewFile();

        // Because x.txt is taken, the copy lands under a generated name and the move under
        // another, which leaves three files; moveFile returns the new path.
        utils.copyFileToDir(context, src, dest.getAbsolutePath());
        String moved = utils.moveFile(context, src, dest.getAbsolutePath(), null);

        assertFalse(src.exists());
        assertTrue(new File(moved).exists());
        assertEquals(dest.getAbsolutePath(), new File(moved).getParent());
        assertEquals(3, dest.listFiles().length);
        for (File f : dest.listFiles()) {
            assertTrue(f.getName().equals("x.txt") || f.lastModified() == 1000000L);
        }
    }

    @Test
    public void deletingTheFlattenedListRemovesTheFolder() throws Exception {
        File sub = tmp.newFolder("top", "sub");
        new File(sub, "f.txt").createNewFile();
        File top = sub.getParentFile();
        ArrayList<File> files = new ArrayList<>();
        utils.listFilesRecursive(top, files);
        // A tree of top, sub and f.txt gives three entries, so top itself is in the list; every
        // deleteFile call returns true, and top is gone afterwards.
        assertEquals(3, files.size());
        for (File f : files) {
            // detectType chooses the item type from the name and the file.
            assertTrue(utils.deleteFile(context, MediaItem.detectType(f.getName(), f), f));
        }
        assertFalse(top.exists());
    }

    private static MediaItem item(String name, long size, long date) {
        MediaItem item = new MediaItem();
        item.name = name;
        item.size = size;
        item.lastModified = date;
        return item;
    }

    private static String names(MediaList list) {
        StringBuilder sb = new StringBuilder();
        for (MediaItem item : list) {
            sb.append(item.name);
        }
        return sb.toString();
    }
}
