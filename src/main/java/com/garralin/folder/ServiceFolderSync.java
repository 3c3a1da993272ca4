/*
 * Runs Drive uploads for local folders on a background HandlerThread, either as a scan of due
 * folders or for a single folder carried in the intent. onStartCommand turns the two actions into
 * messages, and RequestHandler runs them one at a time through syncAllFolders or syncFolder. Each
 * attempt writes its sync number and result code through FolderDao and broadcasts the folder to
 * the app. A failed attempt goes to handleSyncResult, which arranges a retry: an alarm, a job, the
 * network receiver or a power-connection flag.
 */
package com.garralin.folder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.NetworkChecker;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;
import com.garralin.folder.drive.DriveSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceFolderSync extends Service {

    private final int MSG_FOLDER_SYNC = 2;
    private final int MSG_FOLDER_SYNC_MANUAL = 3;

    /**
     * Bound in onCreate to a background-priority looper, so syncs run off the main thread in
     * arrival order.
     */
    private RequestHandler workerHandler;
    /**
     * One manager serves every request; setupDrive is called with each folder's account before its
     * sync.
     */
    private DriveSyncManager syncRunner = null;

    private final String TAG = "ServiceFolderSync";
    /**
     * Also used as the retry alarm's PendingIntent request code and as the out-of-space
     * notification id. A new alarm for an equal intent, or a new notice, replaces the previous
     * one.
     */
    private final int NOTIFICATION_ID = 0x16BAD;

    /////////////////////////////////////////////////////////////////////////////
    //  폴더 동기화 핸들러
    private void syncFolder (Intent intent) {
        // Syncs the one folder in the intent's folder extra without checking schedules. A missing
        // intent, folder or path returns before any database write.
        if (intent == null) {
            return;
        }

        Folder folder = (Folder) intent.getSerializableExtra("folder");
        if (folder == null || folder.path == null || folder.path.isEmpty()) {
            return;
        }

        FolderDao dao = new FolderDao(this);
        NetworkChecker netChecker = new NetworkChecker(this);
        int syncResult;

        // Result codes are 1 on success, 8 when setupDrive fails, 10 when only mobile data is up
        // and 11 with no connection. Otherwise the code is the manager's status after a failed
        // sync.
        if (netChecker.isConnectedWithSettings()) {
            if (syncRunner.setupDrive(folder.account)) {
                Logger.logInfo(TAG, "동기 시작 : " + folder.path);
                // -2 marks the sync as started, and a later scan resyncs any folder still at -2.
                // State 0 stays stored until the final result replaces it.
                updateFolderState (dao, folder, true, -2);
                dao.updateSyncStateByPath(folder.path, 0);

                if (syncRunner.sync(folder, dao, null)) {
                    syncResult = 1;
                }
                else {
                    syncResult = syncRunner.getStatus();
                }
            }
            else {
                syncResult = 8;
            }
        }
        else if (netChecker.mobileConnected) {
            syncResult = 10;
        }
        else {
            syncResult = 11;
        }

        boolean reRun = false;
        if (syncResult != 1) {
            reRun = handleSyncResult (syncResult, intent, folder);
        }

        // On a pending retry the stored sync number is untouched, because syncNo is ignored when
        // dbUpdate is false, and the app only gets a broadcast. Otherwise -1 closes the sync and
        // the date is stamped, including after a failure with no retry.
        if (reRun) {
            updateFolderState (dao, folder, false, -3);
        }
        else {
            //  동기화 종료 처리
            updateFolderState (dao, folder, true, -1);
            folder.syncDate = System.currentTimeMillis();
            dao.updateSyncDate(folder.path, folder.syncDate);
        }

        // Written last, so the stored state is the final code, such as 10 when only mobile data
        // was available.
        dao.updateSyncStateByPath(folder.path, syncResult);
    }

    /////////////////////////////////////////////////////////////////////////////
    //  다음 동기화 알람 예약
    private void scheduleDelayedSync (Intent intent, long delay) {

        // delay is in milliseconds; the log shows whole minutes, so 300000 ms logs 5.
        Logger.logInfo(TAG, "다음 동기화 예약 : " + (delay / 1000 / 60) + "분 후");
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The fixed request code with FLAG_UPDATE_CURRENT yields one PendingIntent per equal
        // intent, so setting it again moves the earlier alarm instead of adding a second.
        // RTC_WAKEUP wakes the device at that wall-clock time.
        PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    /////////////////////////////////////////////////////////////////////////////
    //  폴더 상태 업데이트 및 앱에 알림
    private void updateFolderState (FolderDao dao, Folder folder, boolean dbUpdate, int syncNo) {
        SharedPreferences prefs = MediaUtils.getPrefs(this);


        if (dbUpdate) {
            folder.syncId = syncNo;
            dao.updateSyncNo(folder.path, syncNo);
        }

        // The broadcast goes out only while app_started is true; the database write above happens
        // either way.
        boolean appStarted = prefs.getBoolean("app_started", false);
        if (appStarted) {
            Intent result = new Intent("com.garralin.folder.FOLDER_SYNC_UPDATE");
            result.putExtra("folder", folder);
            sendBroadcast(result);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //  Out of Space 공지
    private void showOutOfSpaceNotification (String accountName) {
        Intent intent = new Intent (this, FolderActivity.class);
        PendingIntent pendingNotification = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        // The account name fills the placeholder of out_of_space_account, which is shown as the
        // expanded summary.
        String summaryText = String.format(getString(R.string.out_of_space_account), accountName);
        builder.setContentTitle(getString(R.string.out_of_space_title))
                .setContentText(getString(R.string.out_of_space_message))
                .setTicker(getString(R.string.out_of_space_title))
                .setSmallIcon(R.drawable.drive_sync)
                .setContentIntent(pendingNotification)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL);

        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
        bigStyle.bigText(getString(R.string.out_of_space_message)).setSummaryText(summaryText);
        builder.setStyle(bigStyle);

        // Category and visibility exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /////////////////////////////////////////////////////////////////////////////
    //  네트워크 연결 시 재시작 (API 21 이상)
    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob (boolean wifiOnly) {
        // ServiceJobSchedule answers job id 100 by starting a by_condition FOLDER_SYNC. Scheduling
        // the same id again replaces a pending job, so repeated failures keep one job.
        JobScheduler jobScheduler = (JobScheduler)getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);

        // Here wifiOnly true means "wait for an unmetered network". The caller passes true when
        // only mobile data was available.
        int networkType = JobInfo.NETWORK_TYPE_UNMETERED;
        if (! wifiOnly) {
            networkType = JobInfo.NETWORK_TYPE_ANY;
        }

        ComponentName jobService = new ComponentName(this, ServiceJobSchedule.class);
        JobInfo jobInfo = new JobInfo.Builder(100, jobService)
                .setRequiredNetworkType(networkType)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /////////////////////////////////////////////////////////////////////////////
    //  업로드 실패시 조치
    private boolean handleSyncResult (int syncResult, Intent intent, Folder folder) {
        // Returns true when a retry has been arranged, and callers then keep the sync open. Codes
        // 8 and 3, and any code without a case, return false, so the sync is closed out. Codes 10
        // and 11 use a network job from API 21 and the network receiver before it.
        boolean runLater = true;

        switch (syncResult) {
            //  모바일 네트워크만 연결됨
            case 10 :
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleJob(true);
                }
                else {
                    enableNetworkSync(true);
                }
                break;

            //  네트워크 연결 안됨
            case 11 :
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleJob(false);
                }
                else {
                    enableNetworkSync(false);
                }
                break;

            //  조건 실패
            case 9 :
                //  전원 연결될때 재시작
                SharedPreferences.Editor editor = MediaUtils.getPrefs(this).edit();
                // ReceiverEtc reads this flag on the next power connection and starts a
                // by_condition sync.
                editor.putBoolean("receiver_connection", true);
                editor.apply();
                break;

            //  드라이브 설정 실패
            case 8 :
                runLater = false;
                break;

            //  저장용량 부족
            case 3 :
                // The account lookup is assumed to return non-null for the folder's account.
                Account account = new AccountDao(this).getAccount(folder.account);
                // Prefers the stored account name and falls back to the folder's account key when
                // the name is null or empty.
                if (account.name != null && ! account.name.isEmpty()) {
                    showOutOfSpaceNotification(account.name);
                }
                else {
                    showOutOfSpaceNotification(folder.account);
                }

                runLater = false;
                break;

            //  5분 후 재시도
            case 6 :
                // 5 * 60 * 1000 = 300000 ms. The alarm redelivers this same intent, so a
                // single-folder request retries as a single-folder request.
                scheduleDelayedSync (intent, 5 * 60 * 1000);
                break;

            default :
                runLater = false;
                break;
        }

        return runLater;
    }
    /////////////////////////////////////////////////////////////////////////////
    //  동기화 대상 폴더 스캔
    private void syncAllFolders (Intent intent) {
        // A by_condition scan takes only folders from getFoldersWithSyncNo and keeps alarms. A
        // regular scan first cancels the pending alarm and uses getSyncableFolders.
        FolderDao dao = new FolderDao(this);
        boolean byCondition = intent.getBooleanExtra("by_condition", false);
        ArrayList<Folder> list;

        if (byCondition) {
            list = dao.getFoldersWithSyncNo();
        }
        else {
            cancelDelayedSync(intent);
            list = dao.getSyncableFolders();
        }
        SharedPreferences prefs = MediaUtils.getPrefs(this);

        //  perform task
        if (list.size() > 0) {
            FolderTimeComparator folderComparator = new FolderTimeComparator();
            // Earliest due time first, so the most overdue folders upload first.
            Collections.sort(list, folderComparator);

            for (Folder folder : list) {
                SyncSchedule schedule;

                //  sync was left incomplete
                if (folder.syncId == -2) {
                    // A folder found at -2 is resynced at once through syncFolder, bypassing
                    // schedule checks. This intent only carries the folder and is never sent to
                    // the service.
                    Intent folderIntent = new Intent(this, ServiceFolderSync.class);

                    folderIntent.setAction("com.garralin.folder.FOLDER_SYNC_MANUAL");
                    folderIntent.putExtra("folder", folder);

                    syncFolder(folderIntent);
                    continue;
                }

                schedule = new SyncSchedule();
                // When scheduleNext returns false, the folder gets no update in this pass.
                if (schedule.scheduleNext(dao, folder)) {
                    long nextTime = schedule.nextRun.getTimeInMillis();

                    //  해당 folder 업로드 할 시간이 되었나?
                    if (nextTime < System.currentTimeMillis()) {
                        // Conditions are checked before drive setup. Any result other than 1 skips
                        // the upload and goes straight to handleSyncResult.
                        int syncResult = syncRunner.checkUploadConditions (prefs, schedule);

                        //  스케줄 번호를 폴더 상태로 기록
                        if (! byCondition) {
                            // The folder's sync id is the schedule's id while the upload runs.
                            updateFolderState (dao, folder, true, schedule.id);
                        }

                        //  업로드 시작
                        if (syncResult == 1) {
                            if (syncRunner.setupDrive(folder.account)) {
                                Logger.logInfo(TAG, "동기 시작 : " + folder.path);
                                dao.updateSyncStateById(schedule.id, 0);

                                if (! syncRunner.sync(folder, dao, schedule)) {
                                    syncResult = syncRunner.getStatus();
                                }
                            }
                            else {
                                syncResult = 8;
                            }
                        }

                        //  업로드 끝난 후 설정 / 예약
                        boolean reRun = false;
                        if (syncResult != 1) {
                            reRun = handleSyncResult (syncResult, intent, folder);
                        }

                        // On a retry the failure code is stored against the schedule id. Otherwise
                        // the folder is closed with -1, its date is stamped and scheduleNext runs
                        // again to store the next due time.
                        if (reRun) {
                            dao.updateSyncStateById(schedule.id, syncResult);
                            updateFolderState (dao, folder, false, -3);
                        }
                        else {
                            //  동기화 종료 처리
                            updateFolderState (dao, folder, true, -1);
                            folder.syncDate = System.currentTimeMillis();
                            dao.updateSyncDate(folder.path, folder.syncDate);

                            if (schedule.scheduleNext(dao, folder)) {
                                folder.syncNext = schedule.nextRun.getTimeInMillis();
                                dao.updateSyncNext(folder.path, folder.syncNext);
                            }
                        }

                        dao.updateSyncStateByPath(folder.path, syncResult);
                    }

                    //  아직 업로드 진행할 시간 아님
                    else {
                        //  folder_list의 다음 업로드 시간 업데이트
                        if (nextTime != folder.syncNext) {
                            folder.syncNext = nextTime;
                            dao.updateSyncNext(folder.path, nextTime);
                        }

                        continue;
                    }
                }
            }

            //  업로드 끝난 후 지연 업로드 설정
            if (byCondition == false) {
                // Sorted again because the syncs above changed syncDate and syncNext on listed
                // folders.
                Collections.sort(list, folderComparator);

                for (Folder folder : list) {
                    boolean isSyncFolder = dao.countSyncInfos(folder.path, folder .account) > 0;

                    // Only the first finished folder with sync-info rows sets the alarm, and the
                    // loop stops there even when its time has already passed. Example: syncNext
                    // ten minutes ahead gives a delay of 600000 ms.
                    if (isSyncFolder && folder.syncId == -1) {
                        long delay = folder.syncNext - System.currentTimeMillis();

                        if (delay > 0) {
                            scheduleDelayedSync(intent, delay);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * wifiOnly true sets the flag that only a Wi-Fi connection clears in ReceiverNetworkChange;
     * false sets the flag that any connection clears. The receiver is switched on only from the
     * explicitly disabled state.
     */
    private void enableNetworkSync (boolean wifiOnly) {
        SharedPreferences.Editor editor = MediaUtils.getPrefs(this).edit();
        if (wifiOnly) {
            editor.putBoolean("receiver_folder_sync_wifi", true);
        }
        else {
            editor.putBoolean("receiver_folder_sync_data", true);
        }
        editor.apply();

        PackageManager pm = getPackageManager();
        ComponentName cn = new ComponentName(this, ReceiverNetworkChange.class);

        int status = getPackageManager().getComponentEnabledSetting(cn);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void cancelDelayedSync (Intent intent) {
        // FLAG_NO_CREATE returns null when no equal PendingIntent exists, so nothing is created
        // just to be cancelled. Intent equality ignores extras, so a by_condition value doesn't
        // change the match.
        PendingIntent pi = PendingIntent.getService(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_NO_CREATE);

        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            pi = PendingIntent.getService(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup find nothing.
            pi.cancel();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //  업로드 우선순위 소팅
    class FolderTimeComparator implements Comparator {

        /**
         * Type 3 folders sort by syncDate plus movePeriod, the others by syncNext. Example:
         * syncDate 1000 with movePeriod 500 gives 1500, which sorts after another folder's
         * syncNext of 1200.
         */
        public int compareByTime (Folder folder1, Folder folder2) {
            long nextTime1 = folder1.syncDate;
            long nextTime2 = folder2.syncDate;

            // Each record's time follows its own type.
            if (folder1.type == 3) {
                nextTime1 +=  folder1.movePeriod;
            }
            else {
                nextTime1 =  folder1.syncNext;
            }
            if (folder2.type == 3) {
                nextTime2 +=  folder2.movePeriod;
            }
            else {
                nextTime2 =  folder2.syncNext;
            }

            // Comparing rather than subtracting keeps a large long difference from overflowing
            // when narrowed to int.
            if (nextTime1 < nextTime2) {
                return -1;
            }
            else if (nextTime1 > nextTime2) {
                return 1;
            }
            else {
                return 0;
            }
        }

        @Override
        public int compare (Object object1, Object object2) {
            return compareByTime((Folder) object1, (Folder) object2);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    public ServiceFolderSync() {
    }

    @Override
    public IBinder onBind (Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        workerHandler = new RequestHandler(serviceLooper);
        syncRunner = new DriveSyncManager(this);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops.
        workerHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            // Any other action is ignored; the intent itself rides in msg.obj to the worker
            // thread.
            if (intent.getAction().equals("com.garralin.folder.FOLDER_SYNC")) {
                Logger.logInfo (TAG, "onStartCommand : AuctionFolderSync");
                Message message = Message.obtain(null, MSG_FOLDER_SYNC, intent);
                workerHandler.sendMessage(message);
            }
            else if (intent.getAction().equals("com.garralin.folder.FOLDER_SYNC_MANUAL")) {
                Logger.logInfo (TAG, "onStartCommand : AuctionFolderSyncManual");
                Message message = Message.obtain(null, MSG_FOLDER_SYNC_MANUAL, intent);
                workerHandler.sendMessage(message);
            }
        }

        // The service is not restarted after its process is killed; retries come from the alarm,
        // the job and the receivers instead.
        return Service.START_NOT_STICKY;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //  동기화 요청 처리 Handler
    private final class RequestHandler extends Handler {
        RequestHandler (Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                //  동기화 대상 폴더 스캔
                case MSG_FOLDER_SYNC:
                    // Without GET_ACCOUNTS the message is dropped and no sync state is written.
                    int permissionCheck = ServiceFolderSync.this.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        syncAllFolders ((Intent)msg.obj);
                    }
                    break;

                //  폴더 1개 업로드
                case MSG_FOLDER_SYNC_MANUAL:
                    permissionCheck = ServiceFolderSync.this.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        syncFolder ((Intent) msg.obj);
                    }
                    break;
            }
        }
    }
}
