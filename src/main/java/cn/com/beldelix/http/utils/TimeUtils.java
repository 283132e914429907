/*
 * Static helper that returns the current system time in milliseconds.
 */
package cn.com.beldelix.http.utils;

/**
 * TimeUtils
 */
public class TimeUtils {

    /**
     * 获取系统时间
     * @return 当前时间（毫秒）
     */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
