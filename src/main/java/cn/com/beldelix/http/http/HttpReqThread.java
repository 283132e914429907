/*
 * A deprecated single-use thread that sends one GET or POST request, parses the reply into a map
 * and reports the outcome to an OnHttpRequestListener as a success flag plus a map. The network
 * call and parsing run on this thread. The result is then posted to a Handler bound to the thread
 * that constructed the object, so the listener callback runs there and not on the worker thread.
 * HttpSendData creates and starts it.
 */
package cn.com.beldelix.http.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.listener.OnHttpRequestListener;
import cn.com.beldelix.http.utils.HttpLog;
import cn.com.beldelix.http.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:
 * <网络请求线程>
 */

@Deprecated
public class HttpReqThread extends Thread {
    private static final String TAG = "HttpReqThread";

    private static final int HANDLE_RESULT = 1;

    private OnHttpRequestListener mOnHttpRequestListener = null;//网络请求接口监听器

    private HttpDownData mCloudDownData = null;

    private RequestType mRequestType = null;//网络请求类型
    private String mReqUrl;
    private String mReqParams;

    public HttpReqThread(Context context,
                         RequestType requestType,
                         String uri,
                         String params,
                         OnHttpRequestListener onHttpRequestListener) {

        mCloudDownData = new HttpDownData(context);
        this.mRequestType = requestType;

        this.mReqUrl = uri;
        this.mReqParams = params;
        this.mOnHttpRequestListener = onHttpRequestListener;
    }

    @Override
    public void run() {
        super.run();

        this.setName(TAG);

        HttpLog.e(TAG, "start request clouds");

        String resultData = null;

        if (mRequestType == RequestType.POST) {
            /* 以POST请求 */
            resultData = HttpUtils.sendPostRequest(mReqUrl, mReqParams);
        } else if (mRequestType == RequestType.GET) {
            /* 以GET请求 */
            resultData = HttpUtils.sendGetRequest(String.format("%s?%s", mReqUrl, mReqParams));
        }

        HttpLog.e(TAG, "clouds return：" + resultData);

        /* 解析返回数据 */
        Map<String, Object> data = mCloudDownData.parseData(resultData);

        HttpLog.e(TAG, "receive jsonData:" + data);

        /* 发送消息 */
        sendMessage(HANDLE_RESULT, data);

    }

    /**
     * obtainMessage ties the message to mHandler, so sending it moves the result across to the
     * constructing thread's Looper.
     */
    private void sendMessage(int what, Map<String, Object> obj) {

        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = obj;

        mHandler.sendMessage(message);

    }

    /**
     * Built during field initialization, which happens inside the constructor on the calling
     * thread, so the Handler uses that thread's Looper. Constructing this object on a thread
     * without a Looper throws.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            /* 检查监听器 */
            if (null == mOnHttpRequestListener) {
                return true;
            }

            // A shared fallback map, {"msg": "req invalid"}, sent with false on every failure
            // path.
            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("msg", "req invalid");

            int what = msg.what;
            if (what == HANDLE_RESULT) {/* 返回结果标志 */
                Bundle bundle = msg.getData();
                if (null == bundle) {
                    mOnHttpRequestListener.onRequestResult(false, requestMap);
                    return true;
                }

                // A null payload means parseData returned null: the response was empty, it was not
                // a JSON object, or no request was sent.
                if (null == msg.obj) {
                    mOnHttpRequestListener.onRequestResult(false, requestMap);
                    return true;
                }

                // The generic cast is not checked at runtime, so this catch mostly catches
                // exceptions thrown by the listener's own success callback. When that happens, the
                // listener is called a second time with false.
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    mOnHttpRequestListener.onRequestResult(true, data);
                } catch (Exception e) {
                    mOnHttpRequestListener.onRequestResult(false, requestMap);
                    e.printStackTrace();
                }
            }

            return true;
        }
    });
}
