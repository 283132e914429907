/*
 * Tells whether the device has an active network that is connected right now, by asking the system
 * ConnectivityManager.
 */
package cn.com.beldelix.http.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetUtils
 */
public class NetUtils {

    /**
     * 检测当前网络是否已连接
     *
     * @param context 上下文
     * @return true 已连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the system service there is nothing to ask, so the answer is no network.
        if (null == connectivityManager) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as not connected.
        return null != networkInfo && networkInfo.isConnected();
    }
}
