package cn.com.beldelix.http.listener;

import cn.com.beldelix.http.enums.ReturnInfo;

/**
 * Description:
 * <请求的回调接口>
 */

public interface OnHttpReqListener {

    /**
     * 请求前调用
     */
    void onRequestStart();

    /**
     * 请求后回调
     *
     * @param requestCode   请求结果码
     * @param responseData  返回的结果集。返回的是后台包装好的多个键值对或者List的json
     */
    void onRequestResult(ReturnInfo requestCode, Object responseData);

}
