package com.vellanex.sobrr.base.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON text to and from objects (bean getters and setters), through fastjson.
 */
public class FastJsonTool {

    public static String createJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Null for null, empty or unreadable text.
     */
    public static <T> T getSingle(String jsonString, Class<T> cls) {
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }
        try {
            return JSON.parseObject(jsonString, cls);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty list for null, empty or unreadable text.
     */
    public static <T> List<T> getList(String jsonString, Class<T> cls) {
        List<T> list = null;
        if (jsonString != null && jsonString.length() > 0) {
            try {
                list = JSON.parseArray(jsonString, cls);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list == null ? new ArrayList<T>() : list;
    }
}
