/*
 * Tests FolderDao's folder rows and the share-account rows tied to them. getFolders(0) lists every
 * folder newest first and getFolders(1) lists only the bookmarked ones. A lookup by Drive id
 * returns null on a miss or for an empty id, and a share-account lookup that misses returns an
 * empty record with added set to 0.
 */
package com.garralin.folder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderDaoTest {
    private final FolderDao dao = new FolderDao(RuntimeEnvironment.getApplication());

    /**
     * Inserts a folder whose name and path are the same string.
     */
    private void add(String path, String driveId, boolean bookmarked) {
        Folder folder = new Folder();
        folder.name = path;
        folder.path = path;
        folder.folderId = driveId;
        folder.bookmarked = bookmarked;
        dao.insertFolder(folder);
    }

    private static List<String> paths(ArrayList<Folder> folders) {
        List<String> paths = new ArrayList<>();
        for (Folder folder : folders) {
            paths.add(folder.path);
        }
        return paths;
    }

    @Test
    public void folderListBookmarkModeAndDriveIdLookups() {
        add("/s/a", "id-a", false);
        add("/s/b", "id-b", true);
        assertEquals(Arrays.asList("/s/b", "/s/a"), paths(dao.getFolders(0)));  // newest first
        assertEquals(Arrays.asList("/s/b"), paths(dao.getFolders(1)));
        // Bookmarking /s/a brings both folders into mode 1.
        dao.updateBookmark("/s/a", true);
        assertEquals(2, dao.getFolders(1).size());

        dao.updateFolderType("/s/a", 6);
        assertEquals(6, dao.getFolderById("id-a").type);
        // Setting the Drive id to empty makes the lookup by the old id miss, and a lookup by the
        // empty id also returns null, even though /s/a now holds that id.
        dao.updateFolderId("/s/a", "");
        assertNull(dao.getFolderById("id-a"));
        assertNull(dao.getFolderById(""));
    }

    @Test
    public void shareAccountStateAndRemovalByDriveId() {
        // A share record starts with added at 0.
        dao.insertShareAccount(new ShareAccount("u@x", "", "fid", "/s/a", 0));
        assertEquals(0, dao.getShareAccount("u@x", "/s/a").added);
        // The update sets added to 1 and stores the permission id, which the read below returns.
        dao.updateShareAccount(new ShareAccount("u@x", "", "fid", "/s/a", 0), 1, "perm1");
        ShareAccount read = dao.getShareAccount("u@x", "/s/a");
        assertEquals(1, read.added);
        assertEquals("perm1", read.permissionId);
        assertEquals(0, dao.getShareAccount("v@x", "/s/a").added);  // miss: empty record

        // Deleting by the Drive folder id fid with a null second argument removes the shares for
        // that folder, so the lookup by its path comes back empty.
        dao.deleteShareAccountsByPath("fid", null);
        assertTrue(dao.getShareAccountsByPath("/s/a").isEmpty());
    }
}
