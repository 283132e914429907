package cn.com.beldelix.http.utils;

import android.util.Log;

/**
 * HttpLog
 *
 * 库内日志，默认不输出，showLogCat(true) 之后输出到 logcat
 */
public class HttpLog {

    /**
     * This flag is off by default. It is static, so one switch covers every caller in the process.
     */
    private static boolean mShowLog = false;

    /**
     * 日志开关
     *
     * @param show true 输出，false 不输出
     */
    public static void showLogCat(boolean show) {
        mShowLog = show;
    }

    /**
     * 输出错误级别日志
     *
     * @param tag 标签
     * @param msg 内容
     */
    public static void e(String tag, String msg) {
        if (mShowLog) {
            Log.e(tag, msg);
        }
    }
}
