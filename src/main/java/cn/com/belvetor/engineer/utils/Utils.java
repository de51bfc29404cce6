/*
 * Two static checks: whether the active network is connected, and whether the download system
 * service exists.
 */
package cn.com.belvetor.engineer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isDownloadManagerAvailable(Context context) {
        // A null service is reported as unavailable.
        return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
    }
}
