/*
 * Converts between objects and JSON text with one shared Gson instance. It also flattens nested
 * JSON objects into a one-level map whose keys join the path with dots. Before flattening, it
 * moves several status entries under "allCollect" into "deviceInfo". Arrays are not flattened and
 * are kept whole as values.
 */
package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json解析工具
 *
 */
public class EDUJsonUtil {
    /**
     * Shared by every method here; json2Bean recreates it if it was set to null.
     */
    static Gson sGson = new Gson();

    public static <T> String toJsonString(T obj) {
        // A null object gives "{}" rather than "null".
        String undefined = new JSONObject().toString();
        if (obj == null) {
            return undefined;
        }
        return sGson.toJson(obj);
    }

    /**
     * Parse errors reach the caller, unlike json2Bean, which catches them and returns null.
     */
    public static <T> T jsonStringToObject(String jsonString, Class<T> objClass) {
        return sGson.fromJson(jsonString, objClass);
    }

    public static <T> T json2Bean(String jsonStr, Class<T> clazz) {
        if (sGson == null) sGson = new Gson();
        try {
            return sGson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }
        return null;
    }

    /**
     * A null map gives "", not "{}".
     */
    public static String mapToJson(Map<String, String> map) {
        if (map == null) {
            return "";
        }
        return sGson.toJson(map);
    }

    /**
     * The runtime type List<clazz> lets Gson build elements of clazz; a plain List.class would
     * give maps.
     */
    public static <T> List<T>  jsonToList(String json , Class clazz){
        Type type = new ParameterizedTypeImpl(clazz);
        List<T> list = sGson.fromJson(json, type);
        return list;
    }


    /**
     * Top-level keys stay as they are, nested objects become dotted keys, and later duplicate keys
     * overwrite earlier ones. If parsing or a cast fails, the error is logged and whatever was
     * collected so far is returned, which may be an empty map.
     */
    public static Map<String, Object> convertJsonToNoNestedMap(String jsonStr) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject jsonObjDetail = jsonObj.optJSONObject("allCollect");
            if(jsonObjDetail!=null){
                JSONObject deviceInfo = jsonObjDetail.optJSONObject("deviceInfo");
                // These four entries are removed even when "deviceInfo" is absent, so they are
                // then dropped from the result. A value of another type than the cast expects
                // throws ClassCastException, which leaves the result empty.
                JSONObject devStatus = (JSONObject) jsonObjDetail.remove("devStatus");
                JSONObject devProp = (JSONObject) jsonObjDetail.remove("devProp");
                JSONArray serviceExpireTime = (JSONArray) jsonObjDetail.remove("serviceExpireTime");
                JSONArray warnEvent = (JSONArray) jsonObjDetail.remove("warnEvent");

                if(deviceInfo!=null){
                    // putOpt skips nulls, so only entries that were present are moved. They then
                    // flatten as, for example, "allCollect.deviceInfo.devStatus.x".
                    deviceInfo.putOpt("devStatus",devStatus);
                    deviceInfo.putOpt("devProp",devProp);
                    deviceInfo.putOpt("serviceExpireTime",serviceExpireTime);
                    deviceInfo.putOpt("warnEvent",warnEvent);
                }
            }
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = jsonObj.opt(key);
                if (obj instanceof JSONObject) {
                    parseJSONObject(resultMap, (JSONObject) obj, key);
                } else {
                    // JSON null is stored as the JSONObject.NULL object, and arrays as JSONArray.
                    resultMap.put(key, jsonObj.opt(key));
                }
            }
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
        }
        return resultMap;
    }

    private static void parseJSONObject(Map<String, Object> resultMap, JSONObject jsonObject, String key) throws Throwable {
        if (resultMap == null || jsonObject == null) {
            return;
        }
        // Only a path that is exactly "data" loses its prefix. So {"data":{"a":1,"b":{"c":2}}}
        // gives "a" and "b.c", while {"x":{"data":{"b":2}}} gives "x.data.b".
        String keyPrefix = TextUtils.equals(key, "data")?"":key+".";
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String nextKey = keys.next();
            Object obj = jsonObject.opt(nextKey);
            if (obj instanceof JSONObject) {
                parseJSONObject(resultMap, (JSONObject) obj, keyPrefix+nextKey);
            } else {
                resultMap.put(keyPrefix + nextKey, jsonObject.opt(nextKey));
            }
        }
    }

    /**
     * A minimal ParameterizedType for List<clazz> with no owner type, used only by jsonToList.
     */
    private static class ParameterizedTypeImpl implements ParameterizedType {

        Class clazz;

        public ParameterizedTypeImpl(Class clz) {
            clazz = clz;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[] {clazz};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

    }
}
