/*
 * Names the two HTTP methods the request threads branch on.
 */
package cn.com.beldelix.http.enums;

/**
 * Description:
 * <网络请求类型>
 */
public enum RequestType {
    POST,
    GET
}
