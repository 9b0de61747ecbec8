/*
 * Adapts an OkHttp call result to an IHttpCallback. Transport errors, non-2xx statuses and body
 * conversion errors become onFailure, and a readable body is converted to the type the callback
 * class declares and then passed to onSuccess. Each outcome is logged through HttpLogger under the
 * request tag. Delivery happens either on the OkHttp thread or posted to the main looper,
 * depending on the flag given at construction. Every response first feeds its Date header and the
 * request's start boot time to TimeCorrector.
 */
package com.iflytek.edu.apm.base.network;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.edu.apm.base.core.UtilCore;
import com.iflytek.edu.apm.base.network.base.HttpBaseResult;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp回调
 */
public class HttpCallback implements Callback {
    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String DATA = "data";

    /**
     * 默认code
     */
    public static final int DEF_CODE = -999;

    private static final String TAG = "HttpCallback";

    /**
     * SystemClock.elapsedRealtime value taken by HttpClient just before enqueue; it is handed to
     * TimeCorrector together with the server Date header.
     */
    private long mStartBootTime;

    /**
     * UI线程Handler
     */
    private Handler mUiHandler;

    private final IHttpCallback mIHttpCallback;
    /**
     * true 回调主线程，false 回调子线程
     */
    private final boolean mIsMainThreadReturned;

    public static final String DATE = "date";

    /**
     * Created on first use and bound to the main looper, so posted callbacks run on the UI thread
     * whichever thread delivers the result.
     */
    private Handler getUiHandler() {
        if (mUiHandler == null) {
            mUiHandler = new Handler(Looper.getMainLooper());
        }
        return mUiHandler;
    }

    public HttpCallback(IHttpCallback callback, boolean isMainThreadReturned, long startBootTime) {
        mIHttpCallback = callback;
        mIsMainThreadReturned = isMainThreadReturned;
        mStartBootTime = startBootTime;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onFailure(Call call, IOException e) {
        // Code 5 marks an OkHttp transport failure; the tag is the one HttpClient attached to the
        // request, so this log line matches the request's earlier ones.
        loadFailure(5, e.getMessage(), e, String.valueOf(call.request().tag()));
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String tag = String.valueOf(call.request().tag());
        // This runs before the success check, so error responses that carry a Date header also
        // update the time correction.
        TimeCorrector.getInstance().triggerRefreshTime(response.headers().getDate(DATE), mStartBootTime);
        if (response.isSuccessful()) {
            if (call.isExecuted()) {
                if (response.body() == null) {
                    loadFailure(response.code(), response.message(), null, tag);
                } else {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    loadSuccess(response.body().string(), tag);
                }
            } else {
                loadFailure(response.code(), response.message(), null, tag);
            }
        } else {
            // The body of an error response is never read, so the response is closed here; the
            // HTTP status code and message become the failure code and text.
            response.close();
            loadFailure(response.code(), response.message(), null, tag);
        }
    }

    private void loadSuccess(String json, String tag) {
        if (mIHttpCallback == null) {
            EDULog.d(TAG, "success callback is null");
            return;
        }

        final Object result;
        try {
            // The data type is taken from the callback's generic superclass, so the callback must
            // be a subclass of a parameterized class, such as an anonymous subclass; otherwise the
            // cast throws and the result ends as failure code 6.
            final Type dataClassType = ((ParameterizedType) mIHttpCallback.getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[0];
            if (String.class.equals(dataClassType)) {
                result = json;
            } else if (dataClassType instanceof ParameterizedType &&
                    HttpBaseResult.class.equals(((ParameterizedType) dataClassType).getRawType()) &&
                    String.class.equals(((ParameterizedType) dataClassType).getActualTypeArguments()[0])) {
                // HttpBaseResult<String> is filled by hand rather than through Gson, so data is
                // kept as text even when it is a nested object; a missing code becomes DEF_CODE
                // (-999) and a missing message becomes "message not found".
                HttpBaseResult baseResult = new HttpBaseResult();

                JSONObject jsonObject = new JSONObject(json);
                baseResult.setCode(jsonObject.optInt(CODE, DEF_CODE));
                baseResult.setMessage(jsonObject.optString(MESSAGE, "message not found"));
                baseResult.setData(jsonObject.optString(DATA, ""));

                result = baseResult;
            } else {
                // Any other declared type goes through Gson, and a parse error lands in the catch
                // below as code 6.
                result = UtilCore.getGson().fromJson(json, dataClassType);
            }
            HttpLogger.printHttpEnd(true, json, tag);
        } catch (Throwable e) {
            loadFailure(6, "http data convert failed", e, tag);
            return;
        }

        // This catch covers only an inline call or the post itself; an exception inside a posted
        // onSuccess is raised later on the main thread.
        try {
            if (mIsMainThreadReturned) {
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mIHttpCallback.onSuccess(result);
                    }
                });
            } else {
                //noinspection unchecked
                mIHttpCallback.onSuccess(result);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadFailure(final int code, final String msg, final Throwable throwable,
                             String tag) {
        // Logged before the null-callback check, so failures are recorded even when there is no
        // listener.
        HttpLogger.printHttpEnd(false, "code:" + code + ",msg:" + msg + ",exception:"
                + (throwable == null ? null : throwable.getMessage()), tag);

        if (mIHttpCallback == null) {
            return;
        }

        try {
            if (mIsMainThreadReturned) {
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mIHttpCallback.onFailure(code, msg, throwable);
                    }
                });
            } else {
                //noinspection unchecked
                mIHttpCallback.onFailure(code, msg, throwable);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
