/*
 * Turns a JSON object from org.json into plain Java collections: each object becomes a HashMap
 * keyed by its names, each array an ArrayList, and other values stay as org.json returns them.
 * parseJSONObject and parseValue call each other, so nesting of any depth is copied in one pass.
 */
package cn.com.beldelix.http.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * <JSON转Map辅助类>
 */

class HttpDataParse {

    private Context mApplicationContext = null;

    HttpDataParse(Context context) {

        if (null == mApplicationContext) {
            mApplicationContext = context.getApplicationContext();
        }

    }

    /**
     * 把JSONObject转成Map，嵌套的对象转成Map，数组转成List
     *
     * @param jsonObject 服务器返回的json
     * @return 每个key一项的Map
     */
    Map<String, Object> parseJSONObject(JSONObject jsonObject) throws JSONException {
        // A HashMap does not keep the key order of the JSON text.
        Map<String, Object> dataMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dataMap.put(key, parseValue(jsonObject.get(key)));
        }
        return dataMap;
    }

    private Object parseValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return parseJSONObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> dataList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                dataList.add(parseValue(jsonArray.get(i)));
            }
            return dataList;
        }
        // Strings, numbers, booleans and JSONObject.NULL pass through unchanged.
        return value;
    }
}
