/*
 * Tests DriveDao's two mappings in the app database: mirrored Drive files keyed by file id,
 * holding parent, name, state and local path, and a separate table from id to device path. Inserts
 * replace rows that share an id, and a lookup of an unknown id returns an empty item instead of
 * null. deletePathsUnder removes paths below a folder by path segment, not by plain string prefix.
 */
package com.garralin.folder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DriveDaoTest {
    private final DriveDao dao = new DriveDao(RuntimeEnvironment.getApplication());

    /**
     * Builds an item with only its id, parent and name set.
     */
    private static MediaItem file(String id, String parentId, String name) {
        MediaItem item = new MediaItem();
        item.fileId = id;
        item.parentId = parentId;
        item.name = name;
        return item;
    }

    @Test
    public void mirrorUpsertsById() {
        MediaItem item = file("f1", "p1", "a.jpg");
        dao.insertFiles(Arrays.asList(item, file("f2", "p1", "b.jpg")));
        item.name = "c.jpg";
        item.state = 4;
        item.path = "/s/c.jpg";
        dao.insertFiles(Collections.singletonList(item));  // same id replaces the row

        // The upsert replaced f1, so p1 still has two children, not three.
        assertEquals(2, dao.listChildren("p1").size());
        assertEquals(0, dao.listChildrenNotOwnedBy("p1", null).size());  // no account signed in
        MediaItem read = dao.getFileById("f1");
        assertEquals("c.jpg", read.name);
        assertEquals(4, read.state);
        assertEquals("f1", dao.getFileByPath("/s/c.jpg").fileId);
        assertEquals("", dao.getFileById("nope").fileId);   // never null

        // An unknown id in the delete list is ignored; only f2 is removed.
        dao.deleteFiles(Arrays.asList("f2", "missing"));
        assertEquals(1, dao.listChildren("p1").size());
    }

    @Test
    public void devicePathsAreReplacedByIdAndDeletedOnlyBelowAFolder() {
        dao.insertPath("f1", "/s/a/old.jpg");
        // A second insertPath for f1 replaces its first path.
        dao.insertPath("f1", "/s/a/x.jpg");
        dao.insertPath("f2", "/s/a");
        dao.insertPath("f3", "/s/ab");
        assertEquals("/s/a/x.jpg", dao.getPathById("f1"));

        // /s/a/x.jpg lies below /s/a and is removed, while /s/a itself and the sibling /s/ab stay.
        dao.deletePathsUnder("/s/a");
        assertNull(dao.getPathById("f1"));
        assertEquals("/s/a", dao.getPathById("f2"));
        assertEquals("/s/ab", dao.getPathById("f3"));
        assertNull(dao.getPathById("unknown"));
    }
}
