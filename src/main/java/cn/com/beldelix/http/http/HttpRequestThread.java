/*
 * Sends one GET or POST request on its own thread and reports the result to an OnHttpReqListener
 * as a ReturnInfo code plus an Object. Depending on the parseJSON flag, the payload is either the
 * map produced by HttpDownData or the raw response string. The result is posted to a Handler bound
 * to the constructing thread, so the listener runs on that thread. Each instance serves a single
 * request.
 */
package cn.com.beldelix.http.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.enums.ReturnInfo;
import cn.com.beldelix.http.listener.OnHttpReqListener;
import cn.com.beldelix.http.utils.HttpLog;
import cn.com.beldelix.http.utils.HttpUtils;

import java.util.Map;

/**
 * Description:
 * <网络请求线程>
 */

public class HttpRequestThread extends Thread {
    private static final String TAG = "HttpRequestThread";

    private static final int HANDLE_RESULT = 1;

    private OnHttpReqListener mOnHttpReqListener = null;//网络请求接口监听器

    private HttpDownData mCloudDownData = null;

    private RequestType mRequestType = null;//网络请求类型
    private String mReqUrl;
    private String mReqParams;

    /**
     * When false, the response string is delivered unparsed and HttpDownData is never used.
     */
    private boolean mParseJSON = true;//是否转JSONObject

    public HttpRequestThread(Context context,
                             RequestType requestType,
                             String uri,
                             String params,
                             boolean parseJSON,
                             OnHttpReqListener onHttpReqListener) {

        mCloudDownData = new HttpDownData(context);
        this.mRequestType = requestType;

        this.mReqUrl = uri;
        this.mReqParams = params;
        this.mParseJSON = parseJSON;
        this.mOnHttpReqListener = onHttpReqListener;
    }

    @Override
    public void run() {
        super.run();

        this.setName(TAG);

        HttpLog.e(TAG, "start request clouds");

        String resultData = null;

        // A request type that is neither POST nor GET leaves resultData null, so the listener
        // receives ERROR.
        if (mRequestType == RequestType.POST) {
            /* 以POST请求 */
            resultData = HttpUtils.sendPostRequest(mReqUrl, mReqParams);
        } else if (mRequestType == RequestType.GET) {
            /* 以GET请求 */
            resultData = HttpUtils.sendGetRequest(String.format("%s?%s", mReqUrl, mReqParams));
        }

        HttpLog.e(TAG, "clouds return：" + resultData);

        // With parsing on, a non-JSON or empty reply becomes null and is reported as ERROR. With
        // parsing off, any non-null string, even an empty one, counts as SERVER_RETURN_DATA.
        if (mParseJSON) {

            /* 解析返回数据 */
            Map<String, Object> data = mCloudDownData.parseData(resultData);

            HttpLog.e(TAG, "receive jsonData:" + data);
            /* 发送消息 */
            sendMessage(HANDLE_RESULT, data);
        } else {
            /* 发送消息 */
            sendMessage(HANDLE_RESULT, resultData);
        }

    }

    /**
     * The payload is typed Object because it carries either a Map or a String, depending on
     * mParseJSON.
     */
    private void sendMessage(int what, Object obj) {

        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = obj;

        mHandler.sendMessage(message);

    }

    /**
     * Created in field initialization on the constructing thread, so that thread must have a
     * Looper, and all callbacks arrive on it.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            /* 检查监听器 */
            if (null == mOnHttpReqListener) {
                return true;
            }

            int what = msg.what;
            if (what == HANDLE_RESULT) {/* 返回结果标志 */
                Bundle bundle = msg.getData();
                if (null == bundle) {
                    mOnHttpReqListener.onRequestResult(ReturnInfo.ERROR, null);
                    return true;
                }

                // ERROR always comes with null data, so listeners can branch on the code alone.
                if (null == msg.obj) {
                    mOnHttpReqListener.onRequestResult(ReturnInfo.ERROR, null);
                    return true;
                }

                // If the listener throws while handling SERVER_RETURN_DATA, it is called again
                // with ERROR and null.
                try {
                    mOnHttpReqListener.onRequestResult(ReturnInfo.SERVER_RETURN_DATA, msg.obj);
                } catch (Exception e) {
                    mOnHttpReqListener.onRequestResult(ReturnInfo.ERROR, null);
                    e.printStackTrace();
                }
            }

            return true;
        }
    });
}
