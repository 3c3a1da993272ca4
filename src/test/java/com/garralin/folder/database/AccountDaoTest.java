/*
 * Tests AccountDao against the app database. Reading an unknown email returns an account with no
 * email and a null page token, and a newly inserted row starts with page token "1". Partial
 * updates change only their own columns, updates for an email with no row write nothing, and
 * insertAccount rewrites the whole row and resets the token.
 */
package com.garralin.folder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {

    @Test
    public void quotaRefreshKeepsThePageTokenAndAccountRewriteResetsIt() {
        AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());
        assertNull(dao.getAccount("a@x").email);        // unknown account: no row, email unset
        assertNull(dao.getStartPageToken("a@x"));

        Account account = new Account();
        account.email = "a@x";
        account.rootId = "root1";
        dao.insertAccount(account);
        assertEquals("1", dao.getStartPageToken("a@x")); // fresh row: full listing next

        dao.updateStartPageToken("a@x", "42");
        dao.updateSizes("a@x", 100, 30, 10);             // what fetchQuota stores
        dao.updateSizes("b@x", 1, 1, 1);                 // no row: nothing written
        dao.updateAppId("a@x", "app1");
        Account read = dao.getAccount("a@x");
        assertEquals("42", dao.getStartPageToken("a@x"));
        // Sizes of drive 100, usage 30 and trash 10 leave 100 - 30 - 10 = 60.
        assertEquals(60, read.driveSize - read.usageSize - read.trashSize);
        assertEquals("root1", read.rootId);
        assertEquals("app1", read.appId);
        // The size update for b@x did not create a row.
        assertNull(dao.getAccount("b@x").email);

        dao.updateAppId("a@x", null);                    // app folder deleted on Drive
        assertNull(dao.getAccount("a@x").appId);
        dao.insertAccount(read);                         // setup rewrites the whole row
        assertEquals("1", dao.getStartPageToken("a@x"));
    }
}
