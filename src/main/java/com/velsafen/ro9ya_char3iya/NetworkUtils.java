/*
 * Answers whether the device is online and whether a background download may start, based on the
 * active network and the app's background-data restriction. Both checks reach ConnectivityManager
 * through the process's application object, so callers need no Context.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the device's network connection. */
final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as unavailable.
        return network != null && network.isConnected();
    }

    /** Downloads in the background need a connection that background data may use. */
    static boolean isDownloadAllowed() {
        // Only Data Saver being enabled for this app blocks downloads. The whitelisted and
        // disabled statuses both allow them.
        return isAvailable() && connectivity().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
