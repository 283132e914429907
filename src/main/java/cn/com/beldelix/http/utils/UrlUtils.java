package cn.com.beldelix.http.utils;

import android.webkit.URLUtil;

/**
 * UrlUtils
 */
public class UrlUtils {

    /**
     * 是否以"http://"或"https://"开头的url
     *
     * @param url 地址
     * @return true 是
     */
    public static boolean isNetworkUrl(String url) {
        // Any other scheme, such as ftp or file, gives false.
        return URLUtil.isNetworkUrl(url);
    }
}
