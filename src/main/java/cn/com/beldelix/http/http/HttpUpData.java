/*
 * Encodes a map of request values into a key=value&key=value string, percent-encoding each key and
 * value with Uri.encode. The result is used as a POST body or appended to a GET URL after "?".
 */
package cn.com.beldelix.http.http;

import android.content.Context;
import android.net.Uri;

import cn.com.beldelix.http.utils.HttpLog;

import java.util.Map;

/**
 * Description:
 * <封装请求数据的辅助类>
 */

public class HttpUpData {
    private static final String TAG = "HttpUpData";

    private Context mApplicationContext = null;

    public HttpUpData(Context context) {

        if (null == mApplicationContext) {
            mApplicationContext = context.getApplicationContext();
        }

    }

    /**
     * 封装请求参数
     *
     * @param reqMap 请求数据map
     * @return 返回请求参数
     */
    public String obtainParams(Map<String, Object> reqMap) {
        // A null or empty map yields the empty string, so a GET URL then ends with a bare "?".
        String params = "";

        /* 参数检查 */
        if (null == reqMap || reqMap.isEmpty()) {
            return params;
        }

        HttpLog.e(TAG, "reqMap ->" + reqMap.toString());

        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, Object> entry : reqMap.entrySet()) {
            String keyName = entry.getKey();
            // String.valueOf turns a null value into the text "null" rather than dropping the
            // entry.
            String keyValue = String.valueOf(entry.getValue());
            // Pairs follow the map's iteration order. For example, {a=1, b=x y} builds
            // "a=1&b=x%20y&".
            stringBuilder.append(String.format("%s=%s&", Uri.encode(keyName), Uri.encode(keyValue)));
        }

        params = stringBuilder.toString();

        // Strips the trailing '&' left by the loop. The check guards against the empty case,
        // although a non-empty map always adds at least "=&".
        if (!params.isEmpty()) {
            params = params.substring(0, params.length() - 1);
        }

        HttpLog.e(TAG, "obtain params :" + params);

        return params;
    }

}
