/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: method calls over a
 * BinaryMessenger. Calls and replies are encoded as JSON text (the envelope of Flutter's JSON method
 * codec: a call is {"method","args"}, a success reply [result], an error reply [code,msg,details],
 * notImplemented an empty reply; a handler's RuntimeException is answered as an error reply).
 * JSON objects decode to HashMap and arrays to ArrayList.
 */
package io.flutter.plugin.common;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Unlike Flutter's MethodChannel, whose constructor without a codec uses the binary
 * StandardMethodCodec, this stub has no codec choice and always sends JSON text through the
 * messenger, so what a call or reply can carry is limited to what org.json can write.
 */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            JSONObject call = (JSONObject) decode(message);
            Result result = new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(encode(new JSONArray().put(toJson(result))));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(encode(new JSONArray().put(errorCode).put(errorMessage).put(toJson(errorDetails))));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall(new MethodCall(call.optString("method"), toJava(call.opt("args"))), result);
            } catch (RuntimeException e) {
                // As the engine does: log the handler's exception and answer the call with an error.
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        try {
            JSONObject call = new JSONObject().put("method", method).put("args", toJson(arguments));
            messenger.send(name, encode(call), reply -> {
                if (callback == null) {
                    return;
                }
                Object decoded = decode(reply);
                if (!(decoded instanceof JSONArray)) {
                    callback.notImplemented();
                } else if (((JSONArray) decoded).length() == 1) {
                    callback.success(toJava(((JSONArray) decoded).opt(0)));
                } else {
                    JSONArray error = (JSONArray) decoded;
                    callback.error(error.optString(0), error.optString(1), toJava(error.opt(2)));
                }
            });
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ByteBuffer encode(Object json) {
        byte[] bytes = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    private static Object decode(ByteBuffer buffer) {
        if (buffer == null || !buffer.hasRemaining()) {
            return null;
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        try {
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad message", e);
        }
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys are turned into strings here, so a map keyed by 1 arrives keyed by "1";
                    // Flutter's StandardMethodCodec keeps non-string keys as they were.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }

    private static Object toJava(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
