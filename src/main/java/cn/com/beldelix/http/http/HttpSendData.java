/*
 * The public entry point for requests. It keeps the application context and one HttpUpData that
 * callers use to build parameter strings. Each sendData2Clouds call constructs a new request
 * thread on the caller's thread, starts it and returns at once. The listener is later invoked on
 * that same calling thread, which therefore needs a Looper. The four-argument overload uses the
 * deprecated map-based listener, and the five-argument overload uses the ReturnInfo-based one.
 */
package cn.com.beldelix.http.http;

import android.content.Context;

import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.listener.OnHttpReqListener;
import cn.com.beldelix.http.listener.OnHttpRequestListener;

/**
 * Description:
 * <网络请求辅助类>
 */

public class HttpSendData {
    private static final String TAG = "HttpSendData";

    private Context mApplicationContext = null;

    /**
     * Shared helper exposed through getHttpUpData, so callers can encode a map into the reqParams
     * string these methods expect.
     */
    private HttpUpData mHttpUpData = null;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public HttpSendData(Context context) {

        if (null == mApplicationContext) {
            mApplicationContext = context.getApplicationContext();
        }

        if (null == mHttpUpData) {
            mHttpUpData = new HttpUpData(mApplicationContext);
        }
    }

    public HttpUpData getHttpUpData() {
        return mHttpUpData;
    }

    /**
     * 带参的请求访问
     *
     * @param requestType          网络请求类型POST|GET
     * @param reqUrl               请求url
     * @param reqParams            请求参数
     * @param onHttpRequestListener 监听器
     * @return 始终返回true
     */
    @Deprecated
    public boolean sendData2Clouds(RequestType requestType,
                                   String reqUrl,
                                   String reqParams,
                                   OnHttpRequestListener onHttpRequestListener) {

        // Delegates to the private overload that starts a HttpReqThread.
        return sendData(requestType, reqUrl, reqParams, onHttpRequestListener);
    }

    @Deprecated
    private boolean sendData(RequestType requestType,
                             String reqUrl,
                             String reqParams,
                             OnHttpRequestListener onHttpRequestListener) {

        /* 启动请求数据线程 */
        new HttpReqThread(
                mApplicationContext,
                requestType,
                reqUrl,
                reqParams,
                onHttpRequestListener).start();

        // Returns true as soon as the thread starts, before the request runs, so it says nothing
        // about success.
        return true;
    }

    /**
     * 带参的请求访问
     *
     * @param requestType          网络请求类型POST|GET
     * @param reqUrl               请求url
     * @param reqParams            请求参数
     * @param parseJSON            是否转JSONObject
     * @param onHttpReqListener 监听器
     * @return 始终返回true
     */
    public boolean sendData2Clouds(RequestType requestType,
                                   String reqUrl,
                                   String reqParams,
                                   boolean parseJSON,
                                   OnHttpReqListener onHttpReqListener) {

        // Delegates to the overload that starts a HttpRequestThread, passing parseJSON through.
        return sendData(requestType, reqUrl, reqParams, parseJSON, onHttpReqListener);
    }

    private boolean sendData(RequestType requestType,
                             String reqUrl,
                             String reqParams,
                             boolean parseJSON,
                             OnHttpReqListener onHttpReqListener) {

        /* 启动请求数据线程 */
        new HttpRequestThread(
                mApplicationContext,
                requestType,
                reqUrl,
                reqParams,
                parseJSON,
                onHttpReqListener).start();

        // Always true. Outcomes arrive only through onHttpReqListener.
        return true;

    }
}
