/*
 * Downloads one block of a remote file with an HTTP Range request and writes it at the same offset
 * in a shared local file, so several threads can fill one file side by side. The thread id,
 * starting at 1, and the block length fix the byte range. A length already downloaded moves the
 * start forward, so a stopped block resumes. Each chunk written is reported to the owning
 * DownloadRunnable, and three volatile flags let other threads read how the run ended.
 */
package cn.com.beldelix.http.download;

import cn.com.beldelix.http.utils.HttpLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程：用Range请求文件的一段，写到本地文件中的同一位置
 */
class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread";

    private DownloadRunnable mDownloadRunnable = null;
    private URL mDownloadUrl = null;
    private File mSaveFile = null;
    // 每条线程下载的大小
    private int mBlockLength;
    // 本线程已经下载的长度
    private int mDownloadedLength;
    // 线程id，从1开始
    private int mThreadId;

    private volatile boolean mCancelRun = false;
    private volatile boolean mFinishDownload = false;
    private volatile boolean mException = false;

    DownloadThread(DownloadRunnable downloadRunnable, URL downloadUrl, File saveFile,
                   int blockLength, int downloadedLength, int threadId) {
        this.mDownloadRunnable = downloadRunnable;
        this.mDownloadUrl = downloadUrl;
        this.mSaveFile = saveFile;
        this.mBlockLength = blockLength;
        this.mDownloadedLength = downloadedLength;
        this.mThreadId = threadId;
    }

    @Override
    public void run() {
        HttpURLConnection httpURLConnection = null;
        try {
            // Example: block 13654, thread 2 and 100 bytes saved give start 13654 + 100 = 13754
            // and end 27307; an end past the last byte is clipped by the server, as HTTP ranges
            // allow.
            int startPosition = mBlockLength * (mThreadId - 1) + mDownloadedLength;
            int endPosition = mBlockLength * mThreadId - 1;
            httpURLConnection = (HttpURLConnection) mDownloadUrl.openConnection();
            httpURLConnection.setConnectTimeout(5 * 1000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);

            try (InputStream inputStream = httpURLConnection.getInputStream();
                 RandomAccessFile randomAccessFile = new RandomAccessFile(mSaveFile, "rw")) {
                // "rw" does not truncate the file, so bytes written by other threads stay, and the
                // seek places this block at its own offset.
                randomAccessFile.seek(startPosition);
                byte[] buffer = new byte[1024];
                int count;
                // The cancel flag is checked before each read, so a stop takes effect after the
                // current chunk of at most 1024 bytes is written.
                while (!mCancelRun && (count = inputStream.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, count);
                    mDownloadedLength += count;
                    mDownloadRunnable.updateDataCacheLog(mThreadId, mDownloadedLength);
                    mDownloadRunnable.appendAlreadyDownloadFileSize(count);
                }
            }
            // A cancel that arrives after the stream has ended still leaves this false.
            mFinishDownload = !mCancelRun;
            HttpLog.e(TAG, "thread " + mThreadId + " downloaded " + mDownloadedLength);
        } catch (Exception e) {
            // Any failure sets this flag and leaves the finish flag false; this includes the 5 s
            // connect timeout and an error status, which getInputStream throws as an IOException.
            mException = true;
            HttpLog.e(TAG, "thread " + mThreadId + " failed: " + e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * 停止下载，读完当前一段后退出
     */
    void cancelRun() {
        mCancelRun = true;
    }

    boolean isCancelRun() {
        return mCancelRun;
    }

    boolean isFinishDownload() {
        return mFinishDownload;
    }

    boolean isException() {
        return mException;
    }
}
