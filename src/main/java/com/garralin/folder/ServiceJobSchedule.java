/*
 * Receives JobScheduler jobs and hands each one to a service. Job 100, scheduled by
 * ServiceFolderSync when only mobile data or no network was available, starts a by_condition
 * folder sync. Job 101 starts a delayed request in ServiceRequest.
 */
package com.garralin.folder;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.garralin.folder.Utils.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceJobSchedule extends JobService {

    private final String TAG = "ServiceJobSchedule";
    
    public ServiceJobSchedule() {
    }

    @Override
    public boolean onStartJob (final JobParameters jobParameters) {
        Logger.logInfo(TAG, "onStartJob  :  시작");

        if (jobParameters.getJobId() == 100) {
            Intent intent = new Intent(ServiceJobSchedule.this, ServiceFolderSync.class);
            intent.setAction("com.garralin.folder.FOLDER_SYNC");
            intent.putExtra("by_condition", true);

            Logger.logInfo (TAG, "AuctionFolderSync  :  서비스 시작");
            startService (intent);
        }

        else if (jobParameters.getJobId() == 101) {
            Intent intent = new Intent(ServiceJobSchedule.this, ServiceRequest.class);
            intent.setAction("com.garralin.folder.DELAYED_REQUEST");

            Logger.logInfo (TAG, "AuctionDelayedRequest  :  서비스 시작");
            startService (intent);
        }

        // false reports the job finished at once, since the work now runs in the started service;
        // other job ids do nothing.
        return false;
    }

    @Override
    public boolean onStopJob (JobParameters jobParameters) {
        Logger.logInfo(TAG, "onStopJob  :  종료");
        // false tells the scheduler not to reschedule a stopped job.
        return false;
    }
}
