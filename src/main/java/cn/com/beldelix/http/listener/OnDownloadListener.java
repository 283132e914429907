package cn.com.beldelix.http.listener;

import cn.com.beldelix.http.enums.DownloadErrorInfo;

import java.util.Map;

/**
 * Description:
 * <下载监听器>
 */

public interface OnDownloadListener {

    /**
     * 下载开始
     */
    void onStartDownload();

    /**
     * 获取HTTP BODY LENGTH
     *
     * @param headersMap 响应头Map
     */
    void onResponseHeader(Map headersMap);

    /**
     * 回调文件下载记录
     *
     * @param currentSize  当前下载文件长度
     * @param contentLength 文件总长度
     */
    void updateProgress(long currentSize, long contentLength);

    /**
     * 下载文件完成
     *
     * @param filePath     本地文件的绝对路径
     * @param fileMD5      本地文件的MD5
     */
    void onFinishDownload(String filePath, String fileMD5);

    /**
     * 下载错误回调
     *
     * @param downloadErrorInfo 下载出错信息
     */
    void onErrorDownload(DownloadErrorInfo downloadErrorInfo);

    /**
     * 下载取消
     */
    void onCancelledDownload();
}
