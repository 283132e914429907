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
     * @param path         下载路径不包括文件名
     * @param localFileName        本地名称
     */
    void onFinishDownload(String path, String localFileName);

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
