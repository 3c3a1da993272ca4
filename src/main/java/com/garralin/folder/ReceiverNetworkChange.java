/*
 * Retries deferred work when connectivity changes. Four preference flags record whether a folder
 * sync or a delayed request is waiting for Wi-Fi or for any network. On each broadcast, the flags
 * the current connection satisfies are cleared and the matching service is started. The receiver
 * component is then disabled once no flag remains set. ServiceFolderSync re-enables the component
 * when it sets a folder flag, so this receiver only wakes for connectivity changes while something
 * is pending.
 */
package com.garralin.folder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.NetworkChecker;

public class ReceiverNetworkChange extends BroadcastReceiver {

    public ReceiverNetworkChange() {
    }

    /**
     * Returns early while any of the four waiting flags is true; otherwise it turns this receiver
     * component off. Both the explicit enabled state and the manifest default are switched to
     * disabled, and DONT_KILL_APP keeps the running process alive.
     */
    public static void disableNetworkReceiverIfIdle (Context context, SharedPreferences prefs) {
        boolean folderSyncWifi = prefs.getBoolean("receiver_folder_sync_wifi", false);
        boolean folderSyncData = prefs.getBoolean("receiver_folder_sync_data", false);
        boolean delayedRequestWifi = prefs.getBoolean("receiver_delayed_wifi", false);
        boolean delayedRequestData = prefs.getBoolean("receiver_delayed_data", false);
        if (folderSyncWifi || folderSyncData || delayedRequestWifi || delayedRequestData) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, ReceiverNetworkChange.class);
        int status = pm.getComponentEnabledSetting(cn);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Logger.logInfo("CommFuncs", "네트워크 변화 Receiver 등록 해제");
        }
    }

    @Override
    public void onReceive (Context context, Intent intent) {

        String action = intent.getAction();

        Logger.logInfo("ReceiverNetworkChange", "onReceive");
        SharedPreferences prefs = MediaUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean folderSyncWifi = prefs.getBoolean("receiver_folder_sync_wifi", false);
        boolean folderSyncData = prefs.getBoolean("receiver_folder_sync_data", false);
        boolean delayedRequestWifi = prefs.getBoolean("receiver_delayed_wifi", false);
        boolean delayedRequestData = prefs.getBoolean("receiver_delayed_data", false);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkChecker checker = new NetworkChecker(context);
            // The return value is unused; only the wifiConnected and mobileConnected fields are
            // read afterward.
            checker.isConnected();

            //  실패로 중단된 예약 요청
            if (delayedRequestWifi || delayedRequestData) {
                boolean set = false;
                // Wi-Fi clears both flags, while mobile data clears only the data flag, so work
                // waiting for Wi-Fi keeps waiting. Example: the wifi flag is true, the data flag
                // is false and only mobile is up; nothing is cleared and no service starts.
                if (checker.wifiConnected) {
                    if (delayedRequestWifi) {
                        editor.putBoolean("receiver_delayed_wifi", false);
                        set = true;
                    }

                    if (delayedRequestData) {
                        editor.putBoolean("receiver_delayed_data", false);
                        set = true;
                    }
                }
                else if (checker.mobileConnected) {
                    if (delayedRequestData) {
                        editor.putBoolean("receiver_delayed_data", false);
                        set = true;
                    }
                }
                // apply() updates the in-memory preferences at once, so the reads in
                // disableNetworkReceiverIfIdle below see the cleared flags.
                editor.apply();

                if (set) {
                    Intent delayedIntent = new Intent(context, ServiceRequest.class);
                    delayedIntent.setAction("com.garralin.folder.DELAYED_REQUEST");

                    Logger.logInfo("ReceiverNetworkChange", "AuctionDelayedRequest  :  서비스 시작");
                    context.startService(delayedIntent);
                }
            }

            // 폴더동기화
            if (folderSyncWifi || folderSyncData) {
                boolean set = false;

                if (checker.wifiConnected) {
                    if (folderSyncWifi) {
                        editor.putBoolean("receiver_folder_sync_wifi", false);
                        set = true;
                    }

                    if (folderSyncData) {
                        editor.putBoolean("receiver_folder_sync_data", false);
                        set = true;
                    }
                }
                else if (checker.mobileConnected) {
                    if (folderSyncData) {
                        editor.putBoolean("receiver_folder_sync_data", false);
                        set = true;
                    }
                }
                editor.apply();

                if (set) {
                    Intent folderIntent = new Intent(context, ServiceFolderSync.class);
                    folderIntent.setAction("com.garralin.folder.FOLDER_SYNC");
                    // true makes the service take the getFoldersWithSyncNo list and leave its
                    // pending alarm alone.
                    folderIntent.putExtra("by_condition", true);

                    Logger.logInfo("ReceiverNetworkChange", "AuctionFolderSync  :  서비스 시작");
                    context.startService(folderIntent);
                }
            }
        }

        // Runs for every received action, after any flags were cleared above.
        disableNetworkReceiverIfIdle (context, prefs);
    }
}
