/*
 * Downloads one URL into a local file. The file's length is split into equal blocks, one per
 * worker thread, and progress is saved per thread in SQLite so a later run can resume. run() calls
 * init(), which makes a GET request, reads the content length, picks the file name and reloads any
 * saved progress. Only when init() returns true does startDownload() size the file, start the
 * workers and poll them every 900 ms. Workers report bytes through appendAlreadyDownloadFileSize
 * and their positions through updateDataCacheLog, whose map is flushed to the database at most
 * once per 5 s. Results reach the listener as mHandler messages, and the finish, error and cancel
 * messages remove the instance from the static map that the constructor fills by URL.
 */
package cn.com.beldelix.http.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.beldelix.http.enums.DownloadErrorInfo;
import cn.com.beldelix.http.listener.OnDownloadListener;
import cn.com.beldelix.http.utils.HttpLog;
import cn.com.beldelix.http.utils.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadRunnable implements Runnable{
    private static final String TAG = "DownloadRunnable";

    private Context mContext = null;
    private DatabaseHelper mDatabaseHelper = null;

    // 已经下载的内容大小
    private volatile int mAlreadyDownloadFileSize = 0;
    // 原始文件的长度
    private int mFileContentLength = 0;
    // 下载线程
    private DownloadThread[] mDownloadThreads = null;
    // 本地保存的文件
    private File mLocalSaveFile = null;
    // 缓存各线程下载的长度
    private Map<Integer, Integer> mDataCacheMap = new ConcurrentHashMap<>();
    // 每条线程下载的大小
    private int mEachDownloadThreadBlockLength;

    private OnDownloadListener mOnDownloadListener = null;

    /**
     * 下载完成、出错或取消之后根据地址清除对象的内存
     */
    private static Map<String, DownloadRunnable> mDownloadRunnableMap = new HashMap<>();

    public int getThreadSize() {
        return mDownloadThreads.length;
    }

    public int getOriginalFileSize() {
        return mFileContentLength;
    }

    /**
     * Synchronized so that increments from several workers at once are not lost between the read
     * and the write.
     */
    synchronized void appendAlreadyDownloadFileSize(int size) {
        mAlreadyDownloadFileSize += size;
    }

    void updateDataCacheLog(int threadId, int position) {
        mDataCacheMap.put(threadId, position);
        // The hasMessages check merges calls: the first one in a 5 s window schedules a save, and
        // the calls after it only refresh the map that save will write.
        if(!mUpdateDatabaseHandler.hasMessages(1)){
            mUpdateDatabaseHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    private String mDownloadUrl;
    private String mFileSaveDir = null;
    private String mFileName = null;
    private int mThreadNum = 1;

    public DownloadRunnable(Context context, String downloadUrl,
                             String fileSaveDir, String fileName, int threadNum, OnDownloadListener onDownloadListener) {
        this.mOnDownloadListener = onDownloadListener;
        this.mContext = context.getApplicationContext();
        this.mDownloadUrl = downloadUrl;
        this.mFileSaveDir = fileSaveDir;
        this.mFileName = fileName;
        this.mThreadNum = threadNum;

        // A new instance for the same URL replaces the earlier one in the static map.
        mDownloadRunnableMap.put(downloadUrl, this);
    }

    /**
     * 初始化
     *
     * @return true 可以开始下载，false 已经报告了错误或完成
     */
    private boolean init() {
        HttpURLConnection httpURLConnection = null;
        try {
            mDatabaseHelper = new DatabaseHelper(mContext);

            URL url = new URL(mDownloadUrl);

            File file = new File(mFileSaveDir);
            if (!file.exists()) {
                boolean ret = file.mkdirs();
                // 创建失败
                if (!ret) {
                    // Any error still pending is cleared, so only this error reaches the listener.
                    mHandler.removeMessages(HANDLER_ERROR_DOWNLOAD);
                    mHandler.obtainMessage(HANDLER_ERROR_DOWNLOAD, DownloadErrorInfo.ERROR_OTHER).sendToTarget();
                    return false;
                }
            }
            // The array only sets the thread count here. Slots are filled in startDownload, and a
            // slot stays null for any block already done.
            mDownloadThreads = new DownloadThread[mThreadNum];

            Map<Integer, Integer> cacheDataLog = mDatabaseHelper.getDownloadLog(mDownloadUrl);

            // Saved progress is kept only if it has one row per thread. For example, 3 saved rows
            // with threadNum 4 are deleted and the download starts fresh.
            if (mDownloadThreads.length != cacheDataLog.size()) {
                mDatabaseHelper.deleteDownloadLog(mDownloadUrl);
            }

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(5 * 1000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, " +
                            "application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, " +
                            "application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, " +
                            "application/vnd.ms-powerpoint, application/msword, */*");
            httpURLConnection.setRequestProperty("Accept-Language", "zh-CN");
            httpURLConnection.setRequestProperty("Referer", mDownloadUrl);
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0 " +
                    "(compatible; MSIE 8.0; Windows NT 5.2; " +
                    "Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; " +
                    ".NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; " +
                    ".NET CLR 3.5.30729)");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.connect();

            printResponseHeader(httpURLConnection);
            // Get 200 Ok
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the length header is absent, and that case is
                // caught by the check below.
                mFileContentLength = httpURLConnection.getContentLength();
                // A missing or zero length leaves no ranges to split, so it is reported and ends
                // init.
                if (mFileContentLength <= 0 && mHandler != null) {
                    mHandler.removeMessages(HANDLER_ERROR_DOWNLOAD);
                    mHandler.obtainMessage(
                            HANDLER_ERROR_DOWNLOAD, DownloadErrorInfo.ERROR_CONTENT_LENGTH).sendToTarget();
                    return false;
                }

                // 获取文件名
                String filename = getFileNameFromHttpURLConnection(httpURLConnection);

                mLocalSaveFile = new File(mFileSaveDir, TextUtils.isEmpty(mFileName) ? filename : mFileName);

                // Rows are read again because they may have been deleted above. The cache is then
                // rebuilt from the database alone.
                cacheDataLog = mDatabaseHelper.getDownloadLog(mDownloadUrl);
                mDataCacheMap.clear();
                if(cacheDataLog.size() > 0) {
                    for (Map.Entry<Integer, Integer> entry : cacheDataLog.entrySet()) {
                        HttpLog.e(TAG, entry.getKey() + "    " + entry.getValue());
                        mDataCacheMap.put(entry.getKey(), entry.getValue());
                    }
                }

                if (mDataCacheMap.size() == mDownloadThreads.length) {
                   for (int i = 0; i < mDownloadThreads.length; i++) {
                     // Thread ids run from 1, hence i + 1. For example, saved lengths 100, 100 and
                     // 50 with a content length of 250 sum to 250, so init reports finish and
                     // skips the download.
                     mAlreadyDownloadFileSize += mDataCacheMap.get(i + 1);
                   }
                   HttpLog.e(TAG, "已经下载的长度" + mAlreadyDownloadFileSize);

                   if(mAlreadyDownloadFileSize == mFileContentLength){
                        finishDownload();
                        return false;
                   }

                   // Overshooting progress means nothing to resume, so the rows and the cached
                   // progress are dropped and every thread starts from zero.
                   if (mAlreadyDownloadFileSize > mFileContentLength){
                       mDatabaseHelper.deleteDownloadLog(mDownloadUrl);
                       mDataCacheMap.clear();
                       mAlreadyDownloadFileSize = 0;
                   }
               }

                // This is a ceiling division so that the blocks cover the whole file. For example,
                // 1000 bytes over 3 threads gives 334 per block, and the last block holds only the
                // remaining 332.
                mEachDownloadThreadBlockLength = mFileContentLength % mDownloadThreads.length == 0 ?
                        mFileContentLength / mDownloadThreads.length
                        : mFileContentLength / mDownloadThreads.length + 1;
                return true;
            } else {
                // A status other than 200 is reported as ERROR_STATUS, and init then falls through
                // to return false.
                errorDownload(DownloadErrorInfo.ERROR_STATUS);
            }
        } catch (UnknownHostException e) {
            errorDownload(DownloadErrorInfo.ERROR_UNKNOWN_HOST);
            e.printStackTrace();
        }catch (IOException e) {
            errorDownload(DownloadErrorInfo.ERROR_IO);
            e.printStackTrace();
        }catch (Exception e){
            errorDownload(DownloadErrorInfo.ERROR_OTHER);
            e.printStackTrace();
        } finally {
            // The connection is used here only to probe headers and length. It is closed on every
            // path, including the early returns.
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * 获取文件名
     *
     * @param httpURLConnection
     * @return
     */
    private String getFileNameFromHttpURLConnection(HttpURLConnection httpURLConnection) {
        // The default name is the last path segment of the URL. A URL that ends in '/' gives an
        // empty string, which starts the header scan.
        String filename = mDownloadUrl.substring(mDownloadUrl.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(filename)) {
            for (int i = 0; ; i++) {
                String headerValue = httpURLConnection.getHeaderField(i);
                if (headerValue == null)
                    break;
                // 状态行没有对应的key
                String key = httpURLConnection.getHeaderFieldKey(i);
                if (key != null && "content-disposition".equals(key.toLowerCase())) {
                    // The name keeps its case and loses its quotes and any parameters after it.
                    Matcher matcher = Pattern.compile(".*filename=\"?([^\";]*)", Pattern.CASE_INSENSITIVE).matcher(headerValue);
                    if (matcher.find()) {
                        // stripDirectory returns null for "." or "..". TextUtils.isEmpty treats
                        // null as empty, so such names are skipped.
                        String headerFileName = stripDirectory(matcher.group(1));
                        if (!TextUtils.isEmpty(headerFileName))
                            return headerFileName;
                    }
                }
            }
            // A random UUID name with a .tmp suffix is used when neither the URL nor a
            // Content-Disposition header gives a usable name.
            filename = UUID.randomUUID() + ".tmp";//默认取一个文件名
        }
        return filename;
    }

    /**
     * 去掉文件名中的目录部分，只保留最后一级名称
     */
    private static String stripDirectory(String name) {
        // Either separator counts, so "a/b\c.txt" becomes "c.txt". A name with no separator is
        // returned whole, because max(-1, -1) + 1 is 0.
        String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * 退出下载
     */
    public synchronized void stopDownLoad() {
        // 通知各线程停止下载
        for (DownloadThread downloadThread : mDownloadThreads) {
            // Slots are null for blocks that were complete before the start, so those are skipped.
            if (downloadThread != null) {
                downloadThread.cancelRun();
            }
        }
    }

    /**
     * 开启下载
     *
     * @return 已经下载的内容大小
     */
    private int startDownload() {
        try {
            // 本地访问文件
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(mLocalSaveFile, "rw")) {
                if (mFileContentLength > 0) {
                    // The file is set to its full length up front, so that each worker can write
                    // its own block at its offset. The try block closes the handle right after.
                    randomAccessFile.setLength(mFileContentLength);
                }
            }

            URL url = new URL(mDownloadUrl);

            // If the cached progress does not cover every thread, all positions are reset to 0 and
            // the whole file is downloaded again.
            if (mDataCacheMap.size() != mDownloadThreads.length) {
                mDataCacheMap.clear();
                for (int i = 0; i < mDownloadThreads.length; i++) {
                    mDataCacheMap.put(i + 1, 0);
                }
            }

            for (int i = 0; i < mDownloadThreads.length; i++) {
                // 获取线程id对应的下载的文件长度
                int downLength = mDataCacheMap.get(i + 1);
                // 如果文件未下载完成
                if (downLength < mEachDownloadThreadBlockLength && mAlreadyDownloadFileSize < mFileContentLength) {
                    mDownloadThreads[i] = new DownloadThread(this, url, mLocalSaveFile,
                            mEachDownloadThreadBlockLength, mDataCacheMap.get(i + 1), i + 1);
                    mDownloadThreads[i].setPriority(7);
                    mDownloadThreads[i].start();
                } else {
                    mDownloadThreads[i] = null;
                }
            }
            // 保存线程下载文件的长度
            mDatabaseHelper.saveDownloadLog(mDownloadUrl, mDataCacheMap);

            boolean isCancelled = false;
            boolean isFinishDownload = false;
            // 如果未取消下载，并且未下载完成，并且已下载的长度不等于文件长度
            while (!isCancelled && !isFinishDownload && mFileContentLength != mAlreadyDownloadFileSize) {

                Thread.sleep(900);
                // Seeded true so that a null first thread (its block done before a resume) leaves
                // the flags to the threads that run.
                isCancelled = true;
                isFinishDownload = true;
                for (int i = 0; i < mDownloadThreads.length; i++) {
                    if (mDownloadThreads[i] != null) {
                        // 所有线程都取消下载才为true，有一个未完成则为false
                        if (i == 0) {
                            isCancelled = mDownloadThreads[i].isCancelRun();
                            isFinishDownload = mDownloadThreads[i].isFinishDownload();
                        } else {
                            isCancelled = isCancelled && mDownloadThreads[i].isCancelRun();
                            isFinishDownload = isFinishDownload && mDownloadThreads[i].isFinishDownload();
                        }
                        // 如果各某个线程出现异常则重新启动
                        if (mDownloadThreads[i].isException()) {
                            mDownloadThreads[i] = new DownloadThread(this, url, mLocalSaveFile, mEachDownloadThreadBlockLength, mDataCacheMap.get(i + 1), i + 1);
                            mDownloadThreads[i].setPriority(7);
                            mDownloadThreads[i].start();
                        }
                    }
                }

                HttpLog.e(TAG, "FileContentLength " + mFileContentLength + "   AlreadyDownloadFileSize" + mAlreadyDownloadFileSize);

                if (mHandler != null) {
                    mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
                    // arg1 carries the bytes done and arg2 the total. Removing the older message
                    // first keeps at most one progress update queued.
                    mHandler.obtainMessage(HANDLER_UPDATE_PROGRESS, mAlreadyDownloadFileSize, mFileContentLength).sendToTarget();
                }
            }

            if (isCancelled) {
                cancelledDownload();
            }

            // If the byte count is complete, finish is reported even when the cancel flags were
            // also set above.
            if (isFinishDownload || mFileContentLength == mAlreadyDownloadFileSize) {
                finishDownload();
            }

            // More bytes than the content length means the server data did not match the length it
            // reported.
            if (mFileContentLength < mAlreadyDownloadFileSize) {
                errorDownload(DownloadErrorInfo.ERROR_CONTENT_LENGTH);
            }
        } catch (Exception e) {
            errorDownload(DownloadErrorInfo.ERROR_OTHER);
            e.printStackTrace();
        }
        // run() ignores this return value. The count stays readable through the field.
        return mAlreadyDownloadFileSize;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * instance, so construction must happen on a Looper thread. Database saves and listener
     * callbacks then run on that thread.
     */
    private Handler mUpdateDatabaseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                // 更新数据库中的每条线程下载的长度
                mDatabaseHelper.updateDownloadLog(mDownloadUrl, mDataCacheMap);
            }
        }
    };
    /**
     * 获取请求回来的httpRespond的header
     * @param httpURLConnection
     * @return
     */
    private static Map<String,String> getHttpResponseHeader(HttpURLConnection httpURLConnection){
        // A LinkedHashMap keeps the headers in server order. The status line, which has no key, is
        // stored under the null key.
        Map<String,String> httpResponseHeaderMap = new LinkedHashMap<>();
        for(int i = 0; ; i++){
            String headerValue = httpURLConnection.getHeaderField(i);
            if (headerValue == null) break;

            // When a header name repeats, only its last value is kept.
            httpResponseHeaderMap.put(httpURLConnection.getHeaderFieldKey(i), headerValue);

        }
        return httpResponseHeaderMap;
    }

    private void printResponseHeader(HttpURLConnection httpURLConnection){
        Map<String,String> headerMap = getHttpResponseHeader(httpURLConnection);
        if(mHandler != null) {
            mHandler.removeMessages(HANDLER_RESPONSE_HEADER);
            mHandler.obtainMessage(HANDLER_RESPONSE_HEADER, headerMap).sendToTarget();
        }

        for(Map.Entry<String,String> entry : headerMap.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            HttpLog.e(TAG, key + ":" + value);
        }
    }

    /**
     * Returns null once the download has finished, failed or been cancelled, or if no instance was
     * ever made for the URL.
     */
    public static DownloadRunnable getDownloadRunnableMap(String downloadUrl) {
        return mDownloadRunnableMap.get(downloadUrl);
    }

    @Override
    public void run() {
        HttpLog.e(TAG, "file downloader start");
        // 开启下载
        if (init()) {
            // The whole download, including the polling loop, blocks the thread that calls run().
            startDownload();
        }
    }

    /**
     * 取消下载
     */
    private void cancelledDownload() {
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_CANCELLED_DOWNLOAD);
            mHandler.obtainMessage(HANDLER_CANCELLED_DOWNLOAD).sendToTarget();
        }
    }

    /**
     * 完成下载
     */
    private void finishDownload() {
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_FINISH_DOWNLOAD);
            mHandler.obtainMessage(HANDLER_FINISH_DOWNLOAD, mLocalSaveFile.getAbsolutePath()).sendToTarget();
        }

        // The rows are deleted on finish, so a new run for the URL starts from nothing.
        mDatabaseHelper.deleteDownloadLog(mDownloadUrl);
    }

    /**
     * 下载出错
     */
    private void errorDownload(DownloadErrorInfo downloadErrorInfo) {
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_ERROR_DOWNLOAD);
            mHandler.obtainMessage(HANDLER_ERROR_DOWNLOAD, downloadErrorInfo).sendToTarget();
        }
        // An error also discards the saved progress, so a retry after any error begins at zero.
        mDatabaseHelper.deleteDownloadLog(mDownloadUrl);
    }

    /**
     * Code 1 is also used by mUpdateDatabaseHandler. The two handlers keep separate message queues
     * by target, so the codes do not collide.
     */
    private static final int HANDLER_UPDATE_PROGRESS = 1;
    private static final int HANDLER_FINISH_DOWNLOAD = 2;
    private static final int HANDLER_ERROR_DOWNLOAD = 3;
    private static final int HANDLER_RESPONSE_HEADER = 4;
    private static final int HANDLER_CANCELLED_DOWNLOAD = 5;

    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_UPDATE_PROGRESS:
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.updateProgress(msg.arg1, msg.arg2);
                    }
                    break;
                case HANDLER_FINISH_DOWNLOAD:
                    if (mOnDownloadListener != null) {
                        // The MD5 of the whole file is computed inside this callback on the
                        // handler's thread, before the listener receives it.
                        mOnDownloadListener.onFinishDownload(String.valueOf(msg.obj), MD5Utils.getFileMD5(String.valueOf(msg.obj)));
                    }
                    // Finish, error and cancel remove the instance, so getDownloadRunnableMap
                    // returns null for this URL from then on.
                    if (mDownloadRunnableMap.containsKey(mDownloadUrl)) {
                        mDownloadRunnableMap.remove(mDownloadUrl);
                    }

                    break;
                case HANDLER_ERROR_DOWNLOAD:
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onErrorDownload((DownloadErrorInfo) msg.obj);
                    }
                    if (mDownloadRunnableMap.containsKey(mDownloadUrl)) {
                        mDownloadRunnableMap.remove(mDownloadUrl);
                    }
                    break;
                case HANDLER_RESPONSE_HEADER:
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onResponseHeader((Map) msg.obj);
                    }
                    break;
                case HANDLER_CANCELLED_DOWNLOAD:
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onCancelledDownload();
                    }
                    if (mDownloadRunnableMap.containsKey(mDownloadUrl)) {
                        mDownloadRunnableMap.remove(mDownloadUrl);
                    }
                    break;
            }
        }
    };
}
