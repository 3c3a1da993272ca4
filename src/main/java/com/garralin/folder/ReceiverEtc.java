/*
 * Reacts to boot and power-plug broadcasts by starting folder sync in ServiceFolderSync and
 * recording the charger state in shared preferences. Boot starts a regular scheduled scan.
 * Plugging in restarts a sync only while the receiver_connection flag is true; ServiceFolderSync
 * sets that flag when upload conditions fail.
 */
package com.garralin.folder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.Logger;

public class ReceiverEtc extends BroadcastReceiver {

    public ReceiverEtc() {
    }

    @Override
    public void onReceive (Context context, Intent intent) {

        String action = intent.getAction();
        SharedPreferences prefs = MediaUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        //  부팅완료
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.logInfo("ReceiverEtc", "부팅완료 폴더 동기화 스케줄 시작");

            Intent syncIntent = new Intent(context, ServiceFolderSync.class);
            syncIntent.setAction("com.garralin.folder.FOLDER_SYNC");
            // false makes the service cancel its pending alarm and scan all syncable folders.
            syncIntent.putExtra("by_condition", false);
            context.startService(syncIntent);
        }

        //  전원 연결
        else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            // Defaults to true, so a first power connection with no stored flag also triggers a
            // retry.
            boolean retryOnPower = prefs.getBoolean("receiver_connection", true);

            Logger.logInfo("ReceiverEtc", "전원 연결");
            if (retryOnPower) {
                // Cleared before the service starts, so later plug events don't rerun the sync
                // until a condition failure sets the flag again.
                editor.putBoolean("receiver_connection", false);
                Intent syncIntent = new Intent(context, ServiceFolderSync.class);
                syncIntent.setAction("com.garralin.folder.FOLDER_SYNC");
                syncIntent.putExtra("by_condition", true);

                Logger.logInfo("ReceiverEtc", "전원 연결로 조건 실패로 중단된 동기화 재 시작");
                context.startService(syncIntent);
            }

            editor.putBoolean("receiver_power_connected", true);
            editor.apply();
        }

        //  전원 연결 해제
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            Logger.logInfo("ReceiverEtc", "전원 연결 해제");
            editor.putBoolean("receiver_power_connected", false);
            editor.apply();
        }


    }
}
