/*
 * Runs the library against real URLs given as system properties: one GET request with a parsed
 * reply, then a three-thread download into a folder, printing every listener call. Listener calls
 * arrive through the main looper, which Robolectric runs only when told. Each step therefore idles
 * the looper in a loop until its end callback sets a flag, and the download starts only after the
 * request has ended.
 */
package cn.com.beldelix.http.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.http.enums.DownloadErrorInfo;
import cn.com.beldelix.http.enums.RequestType;
import cn.com.beldelix.http.enums.ReturnInfo;
import cn.com.beldelix.http.listener.OnDownloadListener;
import cn.com.beldelix.http.listener.OnHttpReqListener;
import cn.com.beldelix.http.manager.HttpManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls HttpManager as an app does, with Robolectric as the Android host:
 * mvn -B -q test -Dtest=HttpExample -Durl=JSON_URL -Ddownload=FILE_URL -Ddir=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class HttpExample {

    @Test
    public void run() throws Exception {
        HttpManager httpManager = HttpManager.getInstance(RuntimeEnvironment.getApplication());
        // Lets the library's own log lines appear alongside the printed callbacks.
        httpManager.showLog(true);

        AtomicBoolean requestEnded = new AtomicBoolean();
        Map<String, Object> params = new HashMap<>();
        params.put("from", "example");
        // true asks for the JSON reply as a parsed Map; for GET the params go into the query
        // string.
        httpManager.request(RequestType.GET, System.getProperty("url"), params, true, new OnHttpReqListener() {
            @Override
            public void onRequestStart() {
                System.out.println("onRequestStart");
            }

            @Override
            public void onRequestResult(ReturnInfo requestCode, Object responseData) {
                System.out.println("onRequestResult " + requestCode + " " + responseData);
                requestEnded.set(true);
            }
        });
        idleUntil(requestEnded);

        AtomicBoolean downloadEnded = new AtomicBoolean();
        // A null file name saves the file under the last part of the URL path, as the download
        // tests show; 3 is the thread count.
        httpManager.download(System.getProperty("download"), System.getProperty("dir"), null, 3, new OnDownloadListener() {
            @Override
            public void onStartDownload() {
                System.out.println("onStartDownload");
            }

            @Override
            public void onResponseHeader(Map headersMap) {
                System.out.println("onResponseHeader " + headersMap);
            }

            @Override
            public void updateProgress(long currentSize, long contentLength) {
                System.out.println("updateProgress " + currentSize + "/" + contentLength);
            }

            @Override
            public void onFinishDownload(String path, String md5) {
                System.out.println("onFinishDownload " + path + " md5 " + md5);
                // Each of the three end callbacks stops the wait; progress calls do not.
                downloadEnded.set(true);
            }

            @Override
            public void onErrorDownload(DownloadErrorInfo downloadErrorInfo) {
                System.out.println("onErrorDownload " + downloadErrorInfo);
                downloadEnded.set(true);
            }

            @Override
            public void onCancelledDownload() {
                System.out.println("onCancelledDownload");
                downloadEnded.set(true);
            }
        });
        idleUntil(downloadEnded);
    }

    /**
     * Sleeps 100 ms and then runs all posted main-looper tasks, with no time limit, so a callback
     * that never comes keeps this running.
     */
    private static void idleUntil(AtomicBoolean ended) throws InterruptedException {
        while (!ended.get()) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
