/*
 * Holds one folder sync schedule (charging and Wi-Fi conditions, time of day, weekday bit mask,
 * folder and account) and computes when it runs next. scheduleNext reads a folder's schedules
 * through FolderDao, sorts them with ScheduleComparator by weekday mask and then time, and picks
 * the one that applies next relative to the folder's sync date or the current time. It copies that
 * schedule's settings in with copyFrom and moves nextRun forward to the chosen day and time.
 * compareWeekday and decodeWeekdays translate between Calendar weekdays and the mask, and
 * toTimeKey turns hour and minute into one comparable integer.
 */
package com.garralin.folder.database;

import com.garralin.folder.Utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class SyncSchedule implements Serializable {

    public int id = 0;
    public boolean chargingOnly = false;
    public boolean wifiOnly = true;
    /**
     * Defaults are 13:00 on a weekday mask of 62 (0x3E), which sets the Monday to Friday bits.
     */
    public int hour = 13;
    public int minute = 0;
    // 요일 비트 (일요일 0x01 ~ 토요일 0x40)
    public int weekdays = 62;
    public String folderPath = null;
    public String email = null;
    public int syncState = -1;
    /**
     * Next run time, set by scheduleNext and left untouched by copyFrom.
     */
    public Calendar nextRun = null;

    private int toTimeKey(int hour, int minute) {
        // Shifting the hour by 8 bits leaves room for minutes 0–59, so keys order like clock
        // times: 13:05 gives 13*256+5 = 3333, below 13:10 at 3338.
        return (hour << 8) + minute;
    }

    private String formatSyncTime(Calendar time) {
        // Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is
        // unused.
        String[] wd = new String[] { "", "일", "월", "화", "수", "목", "금", "토" };

        StringBuilder sb = new StringBuilder();
        // Calendar.MONTH is zero-based, hence the +1; minutes and seconds are not zero-padded, so
        // 9:05:00 prints as 9 : 5 : 0.
        sb.append(time.get(Calendar.YEAR)).append("년")
                .append(" ").append(time.get(Calendar.MONTH) + 1).append("월")
                .append(" ").append(time.get(Calendar.DAY_OF_MONTH)).append("일")
                .append(" ").append(wd[time.get(Calendar.DAY_OF_WEEK)]).append("요일")
                .append(", ").append(time.get(Calendar.HOUR_OF_DAY))
                .append(" : ").append(time.get(Calendar.MINUTE))
                .append(" : ").append(time.get(Calendar.SECOND));
        return sb.toString();
    }

    public static boolean[] decodeWeekdays(int weekdays) {
        // Index 0 is Sunday through 6 for Saturday, i.e. Calendar.DAY_OF_WEEK minus 1, which is
        // how scheduleNext indexes it.
        boolean[] bs = new boolean[] { false, false, false, false, false, false, false };
        if ((weekdays & 0x01) != 0) bs[0] = true;
        if ((weekdays & 0x02) != 0) bs[1] = true;
        if ((weekdays & 0x04) != 0) bs[2] = true;
        if ((weekdays & 0x08) != 0) bs[3] = true;
        if ((weekdays & 0x10) != 0) bs[4] = true;
        if ((weekdays & 0x20) != 0) bs[5] = true;
        if ((weekdays & 0x40) != 0) bs[6] = true;
        return bs;
    }

    private int compareWeekday(int weekdays, int nowWeekday) {
        int weekday;
        switch (nowWeekday) {
            case Calendar.SUNDAY:
                weekday = 0x01;
                break;
            case Calendar.MONDAY:
                weekday = 0x02;
                break;
            case Calendar.TUESDAY:
                weekday = 0x04;
                break;
            case Calendar.WEDNESDAY:
                weekday = 0x08;
                break;
            case Calendar.THURSDAY:
                weekday = 0x10;
                break;
            case Calendar.FRIDAY:
                weekday = 0x20;
                break;
            case Calendar.SATURDAY:
                weekday = 0x40;
                break;
            default:
                weekday = 0x01;
                break;
        }

        // A mask numerically below today's bit has only lower bits set, so every enabled day is
        // earlier in the week (-1); 0 means today is enabled; 1 means today is off but a later day
        // is on. With mask 62, Saturday's 0x40 gives -1 and Sunday's 0x01 gives 1.
        if (weekdays < weekday) {
            return -1;
        }
        else if ((weekday & weekdays) != 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Copies the schedule settings only; syncState and nextRun are left as they are.
     */
    public void copyFrom(SyncSchedule s) {
        id = s.id;
        chargingOnly = s.chargingOnly;
        wifiOnly = s.wifiOnly;
        hour = s.hour;
        minute = s.minute;
        weekdays = s.weekdays;
        folderPath = s.folderPath;
        email = s.email;
    }

    /**
     * Fills this object from the matching schedule and sets nextRun to the next run time.
     * folder.syncDate is read as the reference time in milliseconds, with 0 meaning now.
     * Returns false when no schedule applies.
     */
    public boolean scheduleNext(FolderDao folderDao, Folder folder) {
        int nowWeekday, timeValue;

        // Starts at the current time; the schedule-id return below hands back this value
        // unchanged.
        nextRun = Calendar.getInstance();
        Calendar lastSyncTime = Calendar.getInstance();
        lastSyncTime.setTimeInMillis(folder.syncDate);

        // A folder tied to a schedule id other than -1 or -2 takes that schedule directly when it
        // has a folder path, with no day computed.
        if ((folder.syncId != -1) && (folder.syncId != -2)) {
            SyncSchedule sInfo = folderDao.getSyncInfo(folder.syncId);
            if ((sInfo.folderPath != null) && !sInfo.folderPath.isEmpty()) {
                copyFrom(sInfo);
                return true;
            }
        }

        ArrayList<SyncSchedule> infos = folderDao.getSyncInfos(folder.path, folder.account);
        if (infos.size() > 0) {
            // Smaller weekday masks sort first, and earlier times first within one mask; the loop
            // below takes the first qualifying schedule in this order.
            Collections.sort(infos, new ScheduleComparator());

            // A zero sync date means no reference yet, so the current time is used and saved as
            // the folder's sync date; otherwise nextRun starts from the stored date and everything
            // is computed relative to it.
            if (folder.syncDate == 0) {
                nowWeekday = nextRun.get(Calendar.DAY_OF_WEEK);
                timeValue = toTimeKey(nextRun.get(Calendar.HOUR_OF_DAY), nextRun.get(Calendar.MINUTE));

                // 예약 업데이트 날짜 저장
                folderDao.updateSyncDate(folder.path, nextRun.getTimeInMillis());
            }
            else {
                nextRun.setTimeInMillis(folder.syncDate);
                nowWeekday = lastSyncTime.get(Calendar.DAY_OF_WEEK);
                timeValue = toTimeKey(lastSyncTime.get(Calendar.HOUR_OF_DAY), lastSyncTime.get(Calendar.MINUTE));
            }

            SyncSchedule fallbackInfo = null;
            SyncSchedule targetInfo = null;
            int targetWeekday = Calendar.SUNDAY;
            // A schedule due later today, or with today off but a later day enabled, ends the
            // search. Otherwise the first schedule whose days are all earlier, or whose time today
            // has passed, is kept as fallback. targetWeekday is where the day search starts:
            // tomorrow, or Sunday when the fallback's days are all earlier.
            for (SyncSchedule si : infos) {
                int result = compareWeekday(si.weekdays, nowWeekday);
                if (result < 0) {
                    if (fallbackInfo == null) {
                        fallbackInfo = si;
                    }
                }
                else if (result == 0) {
                    if (toTimeKey(si.hour, si.minute) > timeValue) {
                        targetInfo = si;
                        targetWeekday = nowWeekday;
                        break;
                    }
                    else if (fallbackInfo == null) {
                        // Today is enabled but its time has passed, so the search starts tomorrow
                        // and can wrap back to today a week later.
                        targetWeekday = nowWeekday + 1;
                        fallbackInfo = si;
                    }
                }
                else {
                    targetWeekday = nowWeekday + 1;
                    targetInfo = si;
                    break;
                }
            }

            if (targetInfo != null) {
                copyFrom(targetInfo);
            }
            else if (fallbackInfo != null) {
                copyFrom(fallbackInfo);
            }
            else {
                return false;
            }

            int targetDay = -1;
            boolean[] bs = decodeWeekdays(weekdays);
            // Searches from targetWeekday for the first enabled day and then wraps around to the
            // start of the week. targetDay is a 0-based day index until it is incremented below.
            for (int i = targetWeekday - 1; i < 7; i++) {
                if (bs[i]) {
                    targetDay = i;
                    break;
                }
            }

            // If the search started on Sunday, the first loop already covered all seven days;
            // otherwise this wraps to the days before targetWeekday. On Saturday targetWeekday is
            // 8, the first loop runs no iterations and this one covers the whole week.
            if ((targetWeekday != Calendar.SUNDAY) && (targetDay == -1)) {
                for (int i = Calendar.SUNDAY - 1; i < targetWeekday - 1; i++) {
                    if (bs[i]) {
                        targetDay = i;
                        break;
                    }
                }
            }

            if (targetDay != -1) {
                // Turns the 0-based index back into a Calendar weekday, 1 being Sunday.
                targetDay++;
                nextRun.set(Calendar.HOUR_OF_DAY, hour);
                nextRun.set(Calendar.MINUTE, minute);
                nextRun.set(Calendar.SECOND, 0);

                // The day offset to add is forward-only, e.g. now Friday (6), target Monday (2)
                // gives -6+2+7 = 3 days; today's weekday whose time has passed gives 7 days.
                if ((targetDay != nowWeekday) || (targetWeekday != nowWeekday)) {
                    // Only a schedule due later today keeps the date as is; e.g. now Wednesday (4)
                    // and target Friday (6) gives -4+6 = 2 days.
                    int dayOffset = nowWeekday * -1;
                    if (targetDay > nowWeekday) {
                        dayOffset += targetDay;
                    }
                    else {
                        dayOffset += targetDay + 7;
                    }

                    // 예약 날짜 변경
                    nextRun.add(Calendar.DAY_OF_WEEK, dayOffset);
                }

                Logger.logInfo("SyncInfo", "동기 폴더 : " + folder.path);
                Logger.logInfo("SyncInfo", "동기 일시 : " + formatSyncTime(nextRun));

                return true;
            }
        }

        // Reached when the folder has no schedules, or the chosen schedule's mask has no day set.
        return false;
    }

    /**
     * Compares chargingOnly, wifiOnly, the time of day and the weekdays; the folder is ignored.
     */
    public boolean sameSchedule(SyncSchedule s) {
        return (chargingOnly == s.chargingOnly) && (wifiOnly == s.wifiOnly)
                && (hour == s.hour) && (minute == s.minute) && (weekdays == s.weekdays);
    }

    // -------------------------------------------------------------------------------------------
    // 01. 비교 - ScheduleComparator

    private class ScheduleComparator implements Comparator {

        /**
         * Orders by weekday mask value, then by toTimeKey; as an inner class it calls the
         * enclosing instance's toTimeKey.
         */
        public int compareSchedules(SyncSchedule info1, SyncSchedule info2){
            if (info1.weekdays < info2.weekdays) {
                return -1;
            }
            else if (info1.weekdays == info2.weekdays) {
                int value1 = toTimeKey(info1.hour, info1.minute);
                int value2 = toTimeKey(info2.hour, info2.minute);

                return (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
            }

            return 1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSchedules((SyncSchedule) o1, (SyncSchedule) o2);
        }
    }
}
