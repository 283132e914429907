package cn.com.beldelix.http.enums;

/**
 * Description:
 * <下载错误信息>
 */

public enum DownloadErrorInfo {
    /**
     * Values passed to OnDownloadListener.onErrorDownload to say why a download failed.
     */
    ERROR_URL,//url异常
    ERROR_NETWORK,//网络未知异常
    ERROR_UNKNOWN_HOST,
    ERROR_IO,
    ERROR_STATUS,//请求状态错误
    ERROR_CONTENT_LENGTH,//请求的文件长度与服务器文件长度不一致
    ERROR_OTHER,//其他错误
}
