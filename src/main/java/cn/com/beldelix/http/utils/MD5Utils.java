/*
 * Computes a file's MD5 and returns it as lowercase hex, or null when the file can't be opened or
 * read.
 */
package cn.com.beldelix.http.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5Utils
 */
public class MD5Utils {

    private static final String TAG = "MD5Utils";

    /**
     * 计算文件的MD5
     *
     * @param filePath 文件路径
     * @return 小写十六进制的MD5，读取失败返回null
     */
    public static String getFileMD5(String filePath) {
        try (InputStream inputStream = new FileInputStream(filePath)) {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, count);
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // %02x pads small bytes with a zero and prints a negative byte as its unsigned
                // value, so each of the 16 bytes gives exactly two characters.
                stringBuilder.append(String.format("%02x", b));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            HttpLog.e(TAG, "get file md5 failed: " + e);
        }
        return null;
    }
}
