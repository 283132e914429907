/*
 * Turns a server response string into a map by parsing it as a JSON object and handing that object
 * to HttpDataParse. Empty text and any parse failure both yield null, which the request threads
 * read as a failed request.
 */
package cn.com.beldelix.http.http;

import android.content.Context;
import android.text.TextUtils;

import cn.com.beldelix.http.utils.HttpLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Description:
 * <解析数据辅助类>
 */

class HttpDownData {

    private static final String TAG = "HttpDownData";

    private Context mApplicationContext = null;

    private HttpDataParse mHttpDataParse = null;

    HttpDownData(Context context) {

        if (null == mApplicationContext) {
            mApplicationContext = context.getApplicationContext();
        }

        if (null == mHttpDataParse) {
            mHttpDataParse = new HttpDataParse(mApplicationContext);
        }

    }

    /**
     * Synchronized on the instance, so callers sharing one HttpDownData parse one response at a
     * time.
     */
    synchronized Map<String, Object> parseData(String resultData) {

        if (TextUtils.isEmpty(resultData)) {
            return null;
        }

        HttpLog.e(TAG, "server return json：" + resultData);

        /* 解析服务器数据 */
        try {
            JSONObject jsonObject = new JSONObject(resultData);
            return mHttpDataParse.parseJSONObject(jsonObject);
        } catch (Exception e) {
            // Any exception, such as malformed JSON, is printed and falls through to the null
            // return.
            e.printStackTrace();
        }
        return null;
    }

}
