package com.garralin.folder;

import static com.garralin.folder.DriveRun.ME;
import static com.garralin.folder.DriveRun.app;
import static com.garralin.folder.DriveRun.client;
import static com.garralin.folder.DriveRun.put;
import static com.garralin.folder.DriveRun.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.ScanRecord;
import com.garralin.folder.drive.DriveTask;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveRequestJobTest {
    private static final String FRIEND = "friend@example.com";
    private DriveDao files;

    @Before
    public void setUp() throws Exception {
        DriveRun.setUp(true);
        files = new DriveDao(app());
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    /** J13: the first change sync lists all of Drive, later ones apply renames, trashing and lost shares. */
    @Test
    public void changeSyncListsAllThenAppliesChanges() throws Exception {
        String docs = put(ME, "root", "Docs", null);
        String a = put(ME, docs, "a.txt", "aaa");
        String b = put(ME, docs, "b.txt", "bbb");
        String shared = put(FRIEND, "root", "Shared", null);
        Permission p = client(FRIEND).permissions().create(shared, new Permission().setType("user").setRole("reader")
                .setEmailAddress(ME)).execute();

        assertEquals(1, request(new DriveTask(4, ME, null, null)));
        String token = new AccountDao(app()).getStartPageToken(ME);
        assertNotEquals("1", token);
        assertEquals(docs, files.getFileById(a).title);
        assertEquals(3, files.getFileById(b).size);
        assertEquals(1, files.getFileById(shared).priority);     // read-only share

        java.io.File local = new java.io.File(app().getFilesDir(), "a.txt");
        Files.write(local.toPath(), "aaa".getBytes());
        files.updateFilePath(a, local.getPath());                 // a was downloaded
        FolderDao folders = new FolderDao(app());
        ScanRecord connected = new ScanRecord();
        connected.name = "Shared";
        connected.path = app().getFilesDir() + "/Shared";
        connected.dbKey = shared;
        connected.depth = 6;
        folders.insertFolder(connected);

        client(ME).files().update(a, new File().setName("renamed.txt")).execute();
        client(ME).files().update(b, new File().setTrashed(true)).execute();
        client(FRIEND).permissions().delete(shared, p.getId()).execute();

        assertEquals(1, request(new DriveTask(4, ME, null, null)));
        assertNotEquals(token, new AccountDao(app()).getStartPageToken(ME));
        assertFalse(local.exists());
        assertTrue(new java.io.File(app().getFilesDir(), "renamed.txt").exists());
        assertEquals("", files.getFileById(b).dbKey);
        assertEquals(5, folders.getFolderByPath(connected.path).depth);   // disconnected
    }
}
