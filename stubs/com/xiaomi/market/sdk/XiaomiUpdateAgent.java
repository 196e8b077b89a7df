/*
 * Stand-in for the app store's update SDK (not served by the registries here). Its store is empty
 * until a test's own call puts a release in it. update answers 3 (no network) when the device has
 * no active network, 5 when the installed app can't be read, 0 with the release when the store's
 * one is newer than the installed versionCode, else 1 (already the latest).
 */
package com.xiaomi.market.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class XiaomiUpdateAgent {

    private static XiaomiUpdateListener listener;
    private static long storeVersionCode;
    private static UpdateResponse storeRelease = new UpdateResponse();

    /** This stand-in shows no prompt of its own, so the setting changes nothing. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(XiaomiUpdateListener updateListener) {
        listener = updateListener;
    }

    /** Puts a release in the store; only tests call it. */
    public static void putRelease(long versionCode, String updateLog, String path) {
        storeVersionCode = versionCode;
        storeRelease = new UpdateResponse();
        storeRelease.updateLog = updateLog;
        storeRelease.path = path;
    }

    public static void update(Context context) {
        int status;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            status = 3;
        } else {
            try {
                long installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                status = storeVersionCode > installed ? 0 : 1;
            } catch (PackageManager.NameNotFoundException e) {
                status = 5;
            }
        }
        if (listener != null) {
            listener.onUpdateReturned(status, status == 0 ? storeRelease : new UpdateResponse());
        }
    }
}
