package cn.com.beldelix.http.listener;

import java.util.Map;

/**
 * Description:
 * <请求的回调接口>
 */

@Deprecated
public interface OnHttpRequestListener {

    /**
     * 请求前调用
     */
    void onRequestStart();

    /**
     * 请求后回调
     *
     * @param isSuc 请求成功标志|true:成功|false:失败
     * @param map   返回的结果集。返回的是后台包装好的多个键值对
     */
    void onRequestResult(boolean isSuc, Map<String, Object> map);
}
