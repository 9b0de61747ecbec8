/*
 * Builds the JSON body of an upload request from the request parameters, turning every List value
 * into a JSON array. When EDULogUploadManager's GLOBAL_EXT map holds entries, it is added as a
 * nested object.
 */
package com.iflytek.edu.log.upload.netwrapper;

import com.iflytek.edu.apm.base.network.base.IBodyWrapper;
import com.iflytek.edu.log.upload.EDULogUploadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传Body：{"PROTOCOL_TYPE":来源, "LOG_CONTENT":[每条日志内容], "GLOBAL_EXT":{公共扩展信息}}
 */
public class UploadBodyWrapper implements IBodyWrapper {

    @Override
    public String convert(HashMap<String, Object> params, String comJsonKeyValue) {
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // Wrapping in JSONArray makes a list such as LOG_CONTENT serialize as a JSON array
                // of its elements.
                if (value instanceof List) {
                    value = new JSONArray((List<?>) value);
                }
                body.put(entry.getKey(), value);
            }
            Map<String, String> globalExt = EDULogUploadManager.getInstance().getGlobalExt();
            // An empty map adds no key at all, so the body then has no GLOBAL_EXT field.
            if (!globalExt.isEmpty()) {
                body.put("GLOBAL_EXT", new JSONObject(globalExt));
            }
        } catch (JSONException e) {
            // JSONException is checked; rethrowing it unchecked keeps the interface's method
            // signature.
            throw new IllegalArgumentException(e);
        }
        return body.toString();
    }
}
