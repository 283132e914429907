package cn.com.beldelix.http.enums;

public enum ReturnInfo {
    /**
     * Result code passed to OnHttpReqListener.onRequestResult; SERVER_RETURN_DATA is the only code
     * that comes with non-null data.
     */
    SERVER_RETURN_DATA,
    ERROR_URL,//url异常
    ERROR_NETWORK,//网络未知异常
    ERROR//其他错误
}
