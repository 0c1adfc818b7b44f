/*
 * Tells whether a string parses as a JSON object or as a JSON array by trying org.json's parser
 * and catching its exception.
 */
package com.pelvador.framework.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * 是否为 JSON 对象文本
     */
    public static boolean isJsonObj(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 是否为 JSON 数组文本
     */
    public static boolean isJsonArray(String text) {
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
