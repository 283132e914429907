/*
 * Singleton front end for HTTP requests and multi-threaded file downloads on Android. Each public
 * entry point checks its listener first, then the URL through UrlUtils, then connectivity through
 * NetUtils, and reports a failed check through the listener before any work starts. Requests turn
 * the parameter map into a string with the HttpUpData from HttpSendData and pass it to
 * sendData2Clouds. Downloads look up a DownloadRunnable by URL and start a new thread only when
 * none is found. The private constructor means getInstance must come first; it builds the one
 * HttpSendData and application context that every later call shares.
 */
package cn.com.beldelix.http.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.beldelix.http.download.DownloadRunnable;
import cn.com.beldelix.http.enums.DownloadErrorInfo;
import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.enums.ReturnInfo;
import cn.com.beldelix.http.http.HttpSendData;
import cn.com.beldelix.http.listener.OnDownloadListener;
import cn.com.beldelix.http.listener.OnHttpReqListener;
import cn.com.beldelix.http.listener.OnHttpRequestListener;
import cn.com.beldelix.http.utils.HttpLog;
import cn.com.beldelix.http.utils.NetUtils;
import cn.com.beldelix.http.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * HttpManager
 *
 * 用于http网络请求
 *
 * 只支持以"http、https"开头的url，否则不解析
 */
public class HttpManager {

    private final static String TAG = "HttpManager";
    private HttpSendData mHttpSendData = null;
    private Context mApplicationContext = null;

    /**
     * Construction method
     * @param context context
     */
    private HttpManager(Context context) {
        if (mApplicationContext == null) {
            // The application context is stored instead of the caller's context, so the singleton
            // is not tied to the lifetime of an Activity or other short-lived context.
            mApplicationContext = context.getApplicationContext();
        }
        if (mHttpSendData == null) {
            mHttpSendData = new HttpSendData(mApplicationContext);
        }
    }

    /**
     * HttpManager object
     */
    private static volatile HttpManager mHttpManager = null;

    /**
     * Because the method is synchronized, the null check and the construction happen as one step,
     * so concurrent first calls still create a single instance. The context argument is used only
     * on the first call, and later calls ignore it.
     */
    public static synchronized HttpManager getInstance(Context context) {
        if (mHttpManager == null) {
            mHttpManager = new HttpManager(context.getApplicationContext());
        }
        return mHttpManager;
    }

    /**
     * show HttpUtils Log
     *
     * @param show true 显示，
     *             false 不显示
     */
    public void showLog(boolean show) {
        HttpLog.showLogCat(show);
    }

    @Deprecated
    public boolean request(RequestType requestType, String reqUrl, Map<String, Object> reqMap, OnHttpRequestListener onHttpRequestListener) {
        // A null listener gets no callback at all; the failure appears only in the log and in the
        // false return value.
        if (onHttpRequestListener == null) {
            HttpLog.e(TAG, "OnHttpRequestListener is null");
            return false;
        }

        // This map only ever holds a "msg" entry describing why the request failed before it was
        // sent.
        Map<String, Object> requestMap = new HashMap<>();
        if (!UrlUtils.isNetworkUrl(reqUrl)) {
            requestMap.put("msg", "req url invalid");
            onHttpRequestListener.onRequestResult(false, requestMap);
            return false;
        }
        if (!isConnectNet()) {
            requestMap.put("msg", "network invalid");
            onHttpRequestListener.onRequestResult(false, requestMap);
            return false;
        }

        // Here onRequestStart fires only after both checks pass. The newer overload fires it
        // before the checks.
        onHttpRequestListener.onRequestStart();
        String param = mHttpSendData.getHttpUpData().obtainParams(reqMap);
        return mHttpSendData.sendData2Clouds(requestType, reqUrl, param, onHttpRequestListener);
    }

    /**
     * 向服务器发送请求
     *
     * @param requestType          请求方式
     * @param requestUrl           request url
     * @param requestMap           需要传递的参数
     * @param parseJSON            是否解析JSON
     * @param onHttpReqListener    返回监听
     * @return true 接口调用成功
     */
    public boolean request(RequestType requestType, String requestUrl, Map<String, Object> requestMap, boolean parseJSON, OnHttpReqListener onHttpReqListener) {
        if (onHttpReqListener == null) {
            HttpLog.e(TAG, "onHttpReqListener is null");
            return false;
        }
        // onRequestStart is signalled before validation, so a listener can see it followed
        // directly by ERROR_URL or ERROR_NETWORK, with null data.
        onHttpReqListener.onRequestStart();

        if (!UrlUtils.isNetworkUrl(requestUrl)) {
            onHttpReqListener.onRequestResult(ReturnInfo.ERROR_URL, null);
            return false;
        }
        if (!isConnectNet()) {
            onHttpReqListener.onRequestResult(ReturnInfo.ERROR_NETWORK, null);
            return false;
        }

        String param = mHttpSendData.getHttpUpData().obtainParams(requestMap);
        // The boolean returned is whatever sendData2Clouds reports.
        return mHttpSendData.sendData2Clouds(requestType, requestUrl, param, parseJSON, onHttpReqListener);
    }

    /**
     * 下载文件
     *
     * 返回结果详见 onDownloadListener 中
     *
     * @param downloadUrl          下载路径
     * @param fileSaveDir          文件存放目录
     * @param fileName             文件存放名称
     * @param threadNum            下载线程数
     * @param onDownloadListener   下载监听
     */
    public void download(String downloadUrl, String fileSaveDir, String fileName, int threadNum, OnDownloadListener onDownloadListener) {
        if (onDownloadListener == null) {
            HttpLog.e(TAG, "onDownloadListener is null");
            return;
        }

        if (!UrlUtils.isNetworkUrl(downloadUrl)) {
            onDownloadListener.onErrorDownload(DownloadErrorInfo.ERROR_URL);
            return;
        }
        if (!isConnectNet()) {
            onDownloadListener.onErrorDownload(DownloadErrorInfo.ERROR_NETWORK);
            return;
        }

        // If a runnable is already found for this URL, the call does nothing: no thread is started
        // and onStartDownload is not fired.
        DownloadRunnable downloadRunnable = DownloadRunnable.getDownloadRunnableMap(downloadUrl);
        if (downloadRunnable == null) {
            downloadRunnable = new DownloadRunnable(mApplicationContext, downloadUrl, fileSaveDir, fileName, threadNum, onDownloadListener);
            Thread thread = new Thread(downloadRunnable);
            thread.start();
            // onStartDownload runs on the caller's thread, after the download thread has been
            // started.
            onDownloadListener.onStartDownload();
        }
    }

    /**
     * 对已经开始下载的，暂停下载
     *
     * @param downloadUrl 下载路径
     */
    public void stopDownload(String downloadUrl) {
        // A null or empty URL returns silently without any callback.
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        DownloadRunnable downloadRunnable = DownloadRunnable.getDownloadRunnableMap(downloadUrl);
        // A URL with no runnable found is ignored.
        if (downloadRunnable != null ) {
            downloadRunnable.stopDownLoad();
        }
    }

    /**
     * 检测网络是否正常
     *
     * @return true 正常 false 异常
     */
    private boolean isConnectNet() {
        // Every request and download path calls this check right before doing any work.
        return NetUtils.isNetworkAvailable(mApplicationContext);
    }
}
