/*
 * Reports whether the device has an active network and records in two public flags whether it is
 * Wi-Fi or mobile. Each call to either query method resets both flags and reads the active network
 * from the ConnectivityManager again, so the flags only describe the most recent call.
 * isConnectedWithSettings treats a mobile connection as unusable unless the "wifi_only" preference
 * is false, while isConnected accepts either type.
 */
package com.garralin.folder.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private Context context;
    /**
     * Kept between calls: if the active network exists but is not connected, or is neither Wi-Fi
     * nor mobile, neither method assigns it, so the previous result is returned again.
     */
    private boolean connected = false;
    private ConnectivityManager connectivityManager;
    public boolean wifiConnected = false;
    public boolean mobileConnected = false;

    public NetworkChecker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnectedWithSettings() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        wifiConnected = false;
        mobileConnected = false;

        if (info == null) {
            connected = false;
            Logger.logInfo("GDrive", "네트워크 연결 상태 : 모두 끊김");
        }
        else if (info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiConnected = true;
                connected = true;
                Logger.logInfo("GDrive", "네트워크 연결 상태 : WIFI 연결");
            }
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The preference defaults to true, so a mobile connection reports false until
                // "wifi_only" is set to false; mobileConnected is set to true either way.
                connected = !MediaUtils.getPrefs(context).getBoolean("wifi_only", true);

                mobileConnected = true;
                Logger.logInfo("GDrive", "네트워크 연결 상태 : 모바일 연결");
            }
        }

        return connected;
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        wifiConnected = false;
        mobileConnected = false;

        if (info == null) {
            connected = false;
            Logger.logInfo("GDrive", "네트워크 연결 상태 : 모두 끊김");
        }
        else if (info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiConnected = true;
                connected = true;
                Logger.logInfo("GDrive", "네트워크 연결 상태 : WIFI 연결");
            }
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileConnected = true;
                connected = true;
                Logger.logInfo("GDrive", "네트워크 연결 상태 : 모바일 연결");
            }
        }

        return connected;
    }
}
