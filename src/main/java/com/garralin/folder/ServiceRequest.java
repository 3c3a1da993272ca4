/*
 * Runs cloud drive requests on the IntentService worker thread and arranges for failed ones to run
 * again. onHandleIntent either runs one request carried by a REQUEST intent through
 * processRequest, or, for DELAYED_REQUEST, drains the requests stored in RequestDatabase through
 * processQueue. Outcomes reach the shared callback. The callback stores any request whose status
 * is neither 1 nor 5. For statuses 10 and 11 it also waits for a network, through JobScheduler on
 * Lollipop and later or through the network-change receiver before that. A request whose attempt
 * does not leave ret at 1 also gets a five-minute alarm that sends it back here as a REQUEST
 * intent.
 */
package com.garralin.folder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.NetworkChecker;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.RequestDatabase;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveSyncManager;
import com.garralin.folder.drive.DriveTask;

import javax.net.ssl.SSLException;

//###############################################################
/**
 * 클라우드 작업 요청 수행 Task
 */
public class ServiceRequest extends IntentService {
    private final String logTag = "ServiceRequest";

    public ServiceRequest() {
        // The string names the worker thread that IntentService creates.
        super("ServiceRequest");
    }

//---------------------------------------------------------------
    DriveTask.ResultCallback callback = new DriveTask.ResultCallback() {
        @Override
        public void onResult(int status, DriveTask request, DriveTask.TaskResult result) {
            // Statuses 1 and 5 count as success, and any other status stores the request for
            // processQueue. Only 10 and 11 also arrange a wake-up: 10 asks for an unmetered
            // network or sets the wifi flag, and 11 accepts any network or sets the data flag.
            // Other failures, such as the 8 that processRequest can pass, are stored without a
            // wake-up.
            RequestDatabase db = new RequestDatabase(ServiceRequest.this);
            if( status == 1 || status == 5 ) {
                Logger.logInfo(logTag, "onRequestDone 성공 : 상태 = " + status);
            }
            else {
                Logger.logInfo(logTag, "onRequestDone 실패 : 상태 = " + status + ", 재 요청을 위해 DB에 요청 추가 및 registerJobServer");
                // 작업 재요청이 필요한 오류인 경우에만 DB에 추가
                db.saveRequest(request);

                // 큐에 저장된 모든 요청사항 처리를 수행하도록 예약
                if( status == 10 ) {
                    // 네트워크 연결이 복구되면 큐를 처리하도록 예약
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scheduleJob(true);
                    } else {
                        enableDelayedReceiver(true);
                    }
                }
                else if( status == 11 ) {
                    // 네트워크 연결이 복구되면 큐를 처리하도록 예약
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        scheduleJob(false);
                    }
                    else {
                        enableDelayedReceiver(false);
                    }
                }
            }

            // The REQUEST_DONE intent is built on every call but sent only while the app_started
            // preference is true; otherwise the result is only logged.
            Context context = ServiceRequest.this;
            // 앱이 종료된 상태라면 Broadcast 를 보내지 않는다.
            boolean isAppStart = MediaUtils.getPrefs(context).getBoolean("app_started", false);
            Intent intent = new Intent("com.garralin.folder.REQUEST_DONE");
            if (isAppStart) {
                intent.putExtra("result", status);
                intent.putExtra("request", request);
                // result can be null: processRequest passes null for type 7 requests.
                intent.putExtra("data", result);
                Logger.logInfo(logTag, "onRequestDone 처리 결과 Broadcast 통보");
                context.sendBroadcast(intent);
            }
        }
    };

//---------------------------------------------------------------
    private void processQueue() {
        // The queue is loaded once, and each request is deleted before it runs. A request that
        // fails again is saved back by the callback and waits for the next drain.
        NetworkChecker checker = new NetworkChecker(this);
        // 네트워크가 연결되면 큐내 작업을 모두 처리한다.
        if( checker.isConnected() ) {
            RequestDatabase db = new RequestDatabase(this);
            // 큐내 작업 요청사항을 모두 수행한다.
            for( DriveTask request : db.loadRequests() ) {
                db.deleteRequest(request);
                // 작업 처리
                processRequest(request);
            }
        }
        else {
            // Without a connection nothing is loaded or deleted, and a wake-up on any network type
            // is arranged, as for status 11.
            Logger.logInfo(logTag, "네트워크 연결 안됨 : 처리하지 못한 요구사항 처리 연기");
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                scheduleJob(false);
            }
            else {
                enableDelayedReceiver(false);
            }
        }

    }

    //---------------------------------------------------------------
    private void failRequest(int status, DriveTask request) {
        // Wraps an SSLException in a result and passes it to the callback, which stores the
        // request and schedules the wake-up for status 10 or 11.
        Logger.logInfo(logTag, "procRequest 네트워크 연결 안됨, 네트워크 연결시 재시도 error = " + status);
        DriveTask.TaskResult result = new DriveTask().new TaskResult();
        result.error = new SSLException("Network not connedted");
        callback.onResult(status, request, result);
    }
//---------------------------------------------------------------
    /**
     * 요청 작업을 처리하기 위한 세부 함수. 요청작업의 종류에 따라 분할하여 호출됨.
     * */
    private void processRequest(DriveTask request) {
        // ret stays 8 unless a branch sets it, and any value other than 1 leads to scheduleRetry.
        // For example, a type 7 request whose folder exists but whose setupDrive fails keeps 8, so
        // the callback stores it and the alarm is also set.
        int ret = 8;

        NetworkChecker checker = new NetworkChecker(this);
        boolean isNetConnected = checker.isConnected();

        // 네트워크 연결 상태 및 전송 가능 망을 확인한다.
        if( request.type == 2 || request.type == 1 ) {
            // Types 1 and 2 honour wifi_only, which defaults to true as on the settings screen.
            // With it on and only mobile data connected, the request fails with 10 and the method
            // returns. With no connection it fails with 10 or 11, depending on the preference.
            boolean isWifiOnly = MediaUtils.getPrefs(this).getBoolean("wifi_only", true);
            // WIFI만 사용가능한 경우 연결이 가능하면 작업 수행.
            // Mobile 망만 연결된 상태라면 DB에 저장 후 종료
            if( isNetConnected ) {
                if( isWifiOnly ) {
                    if( !checker.wifiConnected ) {
                        failRequest(10, request);
                        // Clearing the flag makes the return below fire after the failure has been
                        // reported.
                        isNetConnected = false;
                    }
                }
            }
            else {
                if( isWifiOnly ) {
                    failRequest(10, request);
                }
                else {
                    failRequest(11, request);
                }
            }
            if( !isNetConnected ) return;
        }

        // 네트워크가 연결되어 있으면 각 요청 작업에 따라 구분하여 처리한다.
        if( isNetConnected ) {
            // Type 7 syncs the folder whose path is remoteId. An empty remoteId or a missing
            // folder record counts as done, with status 1. Otherwise ret becomes 1 on a successful
            // sync or the sync manager's status on failure.
            if( request.type == 7 ) {
                if( request.remoteId != null && !request.remoteId.isEmpty() ) {
                    FolderDao dao = new FolderDao(this);
                    Folder record = dao.getFolderByPath(request.remoteId);
                    DriveSyncManager sync = new DriveSyncManager(this);
                    if( record != null ) {
                        if( sync.setupDrive(record.account) ) {
                            if (sync.syncAccount(record, dao)) {
                                ret = 1;
                            } else
                                ret = sync.getStatus();
                        }
                    }
                    else
                        ret = 1;
                }
                else
                    ret = 1;
                callback.onResult(ret, request, null);
            }
            else {
                if (request.type == 10) {
                    RequestDatabase db = new RequestDatabase(this);
                    db.deleteRequest(request);
                }
                // 드라이브 초기화
                if( SetupActivity.initDrive(this, request.accountId, true) != 0 ) {
                    request.execute(this, SetupActivity.driveService, SetupActivity.accessToken, callback);
                    ret = 1;
                }
            }

            // 작업시도후 오류가 있는 경우 재시도를 등록한다.
            if( ret != 1 ) {
                scheduleRetry(request);
            }
        }
        else  if( checker.mobileConnected ) {
            // Reached by types other than 1 and 2 when isConnected was false. Mobile data still
            // present gives 10, which waits for an unmetered network; otherwise 11 waits for any
            // network.
            failRequest(10, request);
        }
        else {
            failRequest(11, request);
        }
    }

    //---------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(boolean wifiOnly) {
        // Job id 101 is fixed, so a new schedule replaces any pending job with that id, and the
        // last call decides the required network type.
        int networkType = JobInfo.NETWORK_TYPE_ANY;
        if( wifiOnly )
            networkType = JobInfo.NETWORK_TYPE_UNMETERED;
        else
            networkType = JobInfo.NETWORK_TYPE_ANY;

        JobScheduler jobScheduler = (JobScheduler)getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(this, ServiceJobSchedule.class);
        JobInfo jobInfo = new JobInfo.Builder(101, serviceName)
                .setRequiredNetworkType(networkType)
                .build();
        jobScheduler.schedule(jobInfo);
    }

//---------------------------------------------------------------
    /**
     * 작업이 실패한 경우 수행할 작업. 알람을 이용하여 5분후에 요청을 전송하도록 한다.
     * */
    private void scheduleRetry(DriveTask request) {
        // 5분후에 알람을 등록해 둔다.
        Logger.logInfo(logTag, "procRequest 오류 발생, 5분 후 재 시도");
        Intent intent = new Intent(this, ServiceRequest.class);
        intent.setAction("com.garralin.folder.REQUEST");
        intent.putExtra("request", request);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Request code 93102 with FLAG_UPDATE_CURRENT gives every retry the same PendingIntent
        // with replaced extras, and set() with it replaces the earlier alarm. Only the most
        // recently retried request stays pending by alarm.
        PendingIntent operation = PendingIntent.getService(this, 93102, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 300000 ms is five minutes of wall-clock time; RTC_WAKEUP wakes the device for it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+300000, operation);
    }

    //---------------------------------------------------------------
    /**
     * 지연 처리 플래그를 저장하고 네트워크 변경 BroadcastReceiver 를 활성화한다.
     * */
    private void enableDelayedReceiver(boolean wifiOnly) {
        // The flags only accumulate: a wifi call and a data call can leave both set, and neither
        // is cleared here. The receiver is enabled only when it is explicitly disabled.
        SharedPreferences.Editor editor = MediaUtils.getPrefs(this).edit();
        if( wifiOnly )
            editor.putBoolean("receiver_delayed_wifi", true);
        else
            editor.putBoolean("receiver_delayed_data", true);
        editor.apply();
        PackageManager pm = getPackageManager();
        ComponentName receiver = new ComponentName(this, ReceiverNetworkChange.class);
        // 비활성화 상태라면 활성화로 전환
        if( pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED )
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
//---------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //---------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent == null ) return;

        if( intent.getAction().equals("com.garralin.folder.REQUEST") ) {
            DriveTask request = (DriveTask)intent.getSerializableExtra("request");
            if( request == null ) return;

            // Without GET_ACCOUNTS the request is dropped without being stored or rescheduled.
            if( checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED )
                processRequest(request);
        }
        // 네트워크 연결이 되면 Intent 를 받아 기존에 DB 에 저장된 요청 작업을 수행함.
        else if( intent.getAction().equals("com.garralin.folder.DELAYED_REQUEST") ) {
            if( checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED )
                processQueue();
        }
    }
}
