/*
 * Tests how SyncSchedule.scheduleNext picks a folder's next sync from the schedules FolderDao
 * stores for its path and account, counted from the folder's syncDate; each case stores rows,
 * calls scheduleNext on a blank SyncSchedule and compares nextRun with local times built by at.
 */
package com.garralin.folder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SyncScheduleTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own DAO and blank Folder.
     */
    private final FolderDao dao = new FolderDao(RuntimeEnvironment.getApplication());
    private final Folder folder = new Folder();

    // June 2024: the 3rd is a Monday
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds, so these values can equal nextRun exactly.
        c.clear();
        c.set(2024, Calendar.JUNE, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private void add(int weekdays, int hour, int minute) {
        SyncSchedule s = new SyncSchedule();
        s.weekdays = weekdays;
        s.hour = hour;
        s.minute = minute;
        s.folderPath = "/s/a";
        s.email = "me@x";
        dao.insertSyncInfo(s);
    }

    private long nextRun(int weekdays, int hour, int minute) {
        // Deleting the stored rows first leaves the new schedule as the only one for the folder.
        dao.deleteSyncInfos("/s/a", "me@x");
        add(weekdays, hour, minute);
        SyncSchedule s = new SyncSchedule();
        s.scheduleNext(dao, folder);
        return s.nextRun.getTimeInMillis();
    }

    @Test
    public void nextRunCountsFromTheLastSync() {
        folder.path = "/s/a";
        folder.account = "me@x";
        folder.syncDate = at(3, 10, 0);                // last sync Monday 10:00
        // In weekdays, bit 0 is Sunday, bit 1 Monday and bit 3 Wednesday, as the expected days
        // show; 0x7F sets all seven.
        assertEquals(at(3, 11, 0), nextRun(0x7F, 11, 0));     // daily, later today
        assertEquals(at(4, 9, 0), nextRun(0x7F, 9, 0));       // daily, passed: tomorrow
        assertEquals(at(10, 9, 0), nextRun(0x02, 9, 0));      // Mondays, passed: next Monday
        assertEquals(at(9, 9, 0), nextRun(0x01, 9, 0));       // Sundays: coming Sunday

        add(0x08, 8, 0);                                      // Sundays 9:00 and Wednesdays 8:00
        SyncSchedule s = new SyncSchedule();
        s.scheduleNext(dao, folder);
        // at(5, 8, 0), Wednesday 8:00, comes before at(9, 9, 0), Sunday 9:00, so the Wednesday
        // schedule wins.
        assertEquals(at(5, 8, 0), s.nextRun.getTimeInMillis());

        folder.path = "/s/none";
        assertFalse(new SyncSchedule().scheduleNext(dao, folder));
    }

    @Test
    public void aSyncLeftUnderAScheduleResumesWithThatSchedule() {
        folder.path = "/s/a";
        folder.account = "me@x";
        folder.syncDate = at(3, 10, 0);
        nextRun(0x7F, 11, 0);
        add(0x01, 9, 0);
        for (SyncSchedule stored : dao.getSyncInfos("/s/a", "me@x"))
            if (stored.weekdays == 0x01)
                folder.syncId = stored.id;   // the Sunday schedule's sync did not finish
        SyncSchedule s = new SyncSchedule();
        s.scheduleNext(dao, folder);
        // The daily 11:00 row would run first, at(3, 11, 0), yet the schedule whose id the folder
        // holds is taken.
        assertEquals(folder.syncId, s.id);
        assertEquals(9, s.hour);
    }

    @Test
    public void weekdayOnlyEditIsNotTheSameSchedule() {
        SyncSchedule edited = new SyncSchedule();
        edited.weekdays = 0x02;
        assertFalse(edited.sameSchedule(new SyncSchedule()));
    }
}
