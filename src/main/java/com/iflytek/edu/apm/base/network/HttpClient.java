/*
 * Runs one HTTP request on a worker thread from EDUThreadManager. It optionally registers the URL
 * for retry, converts the params to a body string through an IBodyWrapper, and optionally passes
 * headers and body through an IEncryptor. It then builds a GET, a JSON POST or a raw POST with
 * OkHttp and enqueues it with an HttpCallback. Failures before enqueue go through deliver with
 * their own codes (1 body conversion, 8 invalid encrypt settings, 3 encryption, 2 no call, 7 no
 * network, 4 any other error), and HttpCallback reports outcomes after enqueue. mBodyString,
 * mEncryptHeaders and mEncryptParams are filled step by step on the worker thread and read by
 * request, so the steps must stay in this order.
 */
package com.iflytek.edu.apm.base.network;

import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.edu.apm.base.network.base.DefBodyWrapper;
import com.iflytek.edu.apm.base.network.base.IBodyWrapper;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.network.encrypt.IEncryptor;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.iflytek.edu.thread.EDUThreadManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * HTTP客户端
 */
public class HttpClient {

  private static final String TAG = "HttpClient";

  /**
   * Digit alphabet for getTimeBy64, indexed by each base-64 digit value from 0 to 63.
   */
  private static final char[] BASE_64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * 加密器
   */
  private final IEncryptor mEncrypter;
  /**
   * 加密Bean信息
   */
  private final EncryptBean mEncryptBean;
  /**
   * 加密Header数据容器
   */
  private final HashMap<String, String> mEncryptHeaders;

  /**
   * Params produced by the encryptor; when an encryptor is set, they replace mParams as the GET
   * query or the POST JSON body.
   */
  private final HashMap<String, String> mEncryptParams;
  /**
   * HTTP Url
   */
  private String mUrl = null;
  /**
   * HTTP Headers
   */
  private final HashMap<String, Object> mHeaders;
  /**
   * HTTP Params
   */
  private final HashMap<String, Object> mParams;

  private final IHttpCallback mIHttpCallback;

  /**
   * 提供参数Body的全方位定制测试，如果存在则忽略Params
   */
  private final RequestBody mBody;

  /**
   * true 回调主线程，false 回调子线程
   */
  private final boolean mIsMainThreadReturned;
  /**
   * 实际Json字符串数据
   */
  private String mBodyString;

  /**
   * Set to a DefBodyWrapper in convertBody when none was given.
   */
  private IBodyWrapper mBodyWrapper;
  /**
   * 当前请求的TAG标识
   */
  private final Object mTag;

  /**
   * 是否需要重试
   */
  private final boolean mIsRetry;

  public HttpClient(String url, HashMap<String, Object> headers, HashMap<String, Object> params,
      IHttpCallback callback, RequestBody body, boolean isMainThreadReturned, IEncryptor encrypter,
      EncryptBean encryptBean, IBodyWrapper bodyWrapper, Object tag, boolean isRetry) {
    mUrl = url;
    mHeaders = headers;
    mParams = params;
    mIHttpCallback = callback;
    mBody = body;
    mIsMainThreadReturned = isMainThreadReturned;
    mEncrypter = encrypter;

    mEncryptBean = encryptBean;
    // The request URL is filled in only when the bean has none, so a URL already in the bean wins;
    // the bean object passed in is modified.
    if (mEncryptBean != null && TextUtils.isEmpty(mEncryptBean.getUrl())) {
      mEncryptBean.setUrl(mUrl);
    }

    mEncryptHeaders = new HashMap<>();
    mEncryptParams = new HashMap<>();
    mBodyWrapper = bodyWrapper;
    // Without a caller tag, the current time in base 64 identifies the request in the logs and on
    // the OkHttp Request.
    mTag = tag == null ? getTimeBy64() : tag;
    mIsRetry = isRetry;
  }

  private String getTimeBy64() {
    long timeMillis = System.currentTimeMillis();
    StringBuilder cache = new StringBuilder();
    // Emits the base-64 digits of the millisecond time, most significant first, by prepending each
    // remainder: 4097 gives 1 ('B'), then 64 gives 0 ('A'), then 1 gives 'B', so the result is
    // "BAB".
    while (timeMillis > 0) {
      int value = (int) (timeMillis % 64);
      cache.insert(0, BASE_64_CHARS[value]);
      timeMillis /= 64;
    }
    return cache.toString();
  }

  public static HttpBuilder builder() {
    return new HttpBuilder();
  }

  /**
   * Get
   */
  public final void get() {
    encryptAndRequest(HttpMethod.GET);
  }

  /**
   * Post
   */
  public final void post() {
    if (mBody == null) {
      encryptAndRequest(HttpMethod.POST);
    } else {
      // A raw body takes the place of params; non-empty params only log an error and are not
      // placed in the POST_RAW request.
      if (!mParams.isEmpty()) {
        EDULog.e(TAG, "params must be null !");
      }
      encryptAndRequest(HttpMethod.POST_RAW);
    }
  }

  private void encryptAndRequest(final HttpMethod httpMethod) {
    // Failures found before enqueue, and onStart, reach the callback through deliver, so they run
    // on the main thread when mIsMainThreadReturned says so.
    EDUThreadManager.getInstance().getThreadRun(TAG, () -> {
      // 1.0 优先判断是否需要重试并完成记录
      if (mIsRetry) {
        // The URL is registered before the body is built, so it is recorded even when a later step
        // fails.
        HttpCore.getInstance().addRetry(mUrl);
      }

      // 2.0 转换Body
      mBodyString = convertBody();
      // convertBody has already delivered failure code 1, so nothing more is reported here.
      if (mBodyString == null) {
        return;
      }
      String tag = String.valueOf(mTag);
      HttpLogger.printHttpUrl(mUrl, tag);
      HttpLogger.printHttpStart(mBodyString, tag);

      // 3.0 如果设定加密处理策略先判断可用性
      if (mEncrypter != null) {
        // An encryptor needs a bean with both an app id and an app secret; without them the
        // request stops with code 8 before any encryption runs.
        if (mEncryptBean == null
            || TextUtils.isEmpty(mEncryptBean.getAppId())
            || TextUtils.isEmpty(mEncryptBean.getAppSecret())) {
          if (mIHttpCallback != null) {
            HttpLogger.printHttpEnd(false, "http encrypt params is invalid", tag);
            deliver(() -> mIHttpCallback.onFailure(8, "http encrypt params is invalid", null));
          }
          return;
        }
      }
      // 4.0 执行一次加密处理 每次执行均需要重新执行一次加密操作
      boolean isEncrypted = encrypt();
      if (!isEncrypted) {
        if (mIHttpCallback != null) {
          HttpLogger.printHttpEnd(false, "http encrypt process failed", tag);
          deliver(() -> mIHttpCallback.onFailure(3, "http encrypt process failed", null));
        }
        return;
      }
      // 5.0 Http操作
      request(httpMethod);
    });
  }

  /**
   * 转换Body数据
   *
   * @return Body Json String，转换失败（已回调）时为 null
   */
  private String convertBody() {
    try {
      if (mBodyWrapper == null) {
        mBodyWrapper = new DefBodyWrapper();
      }
      // The wrapper receives the whole param map plus the string form of its COM_JSON_KEY entry,
      // which is "null" when that entry is absent; a null mParams throws here and becomes code 1.
      return mBodyWrapper.convert(mParams, String.valueOf(mParams.get("COM_JSON_KEY")));
    } catch (Throwable e) {
      if (mIHttpCallback != null) {
        deliver(() -> mIHttpCallback.onFailure(1, "wrapper body string failed", e));
      }
      return null;
    }
  }

  /**
   * 加密整个数据信息(Header+Params)，同步执行
   *
   * @return 执行成功 true，否则 false
   */
  private boolean encrypt() {
    if (mEncrypter == null) {
      return true;
    }
    try {
      // Encryption reads the original mHeaders and the converted body string; the result may hold
      // an HTTP_HEADERS entry and an HTTP_PARAMS entry, and a missing entry simply adds nothing.
      Map<String, HashMap<String, String>> encryptResult = mEncrypter.encrypt(mHeaders, mBodyString, mEncryptBean);
      HashMap<String, String> httpHeaders = encryptResult.get("HTTP_HEADERS");
      HashMap<String, String> httpParams = encryptResult.get("HTTP_PARAMS");
      if (httpHeaders != null) {
        // putAll merges into maps kept on this instance, so calling get or post again overwrites
        // matching keys and keeps the rest.
        mEncryptHeaders.putAll(httpHeaders);
      }
      if (httpParams != null) {
        mEncryptParams.putAll(httpParams);
      }
      return true;
    } catch (Throwable e) {
      EDULog.printStackTrace(e);
      return false;
    }
  }

  /**
   * 执行Http请求
   */
  private void request(HttpMethod httpMethod) {
    try {
      OkHttpClient okHttpClient = HttpCore.getInstance().getOkHttpClient();
      // Headers come only from mEncryptHeaders, so without an encryptor the request carries no
      // custom headers and mHeaders serves only as encryptor input.
      Headers headers = packHeaders();
      Call call = null;
      switch (httpMethod) {
        case GET:
          // 将Params转换成URL参数 走GET请求
          HttpUrl.Builder urlBuilder = HttpUrl.parse(mUrl).newBuilder();
          Map<String, ?> queryParams = mEncrypter == null ? mParams : mEncryptParams;
          for (Map.Entry<String, ?> item : queryParams.entrySet()) {
            urlBuilder.addQueryParameter(item.getKey(), String.valueOf(item.getValue()));
          }
          String packedUrl = urlBuilder.build().toString();
          call = okHttpClient.newCall(new Request.Builder().url(packedUrl).headers(headers).tag(mTag).get().build());
          break;
        case POST:
          // 将Params转换成Json 走Post请求
          Request.Builder builder = new Request.Builder();
          builder.url(mUrl);
          RequestBody body;
          if (mEncrypter == null) {
            body = RequestBody.create(JSON_TYPE, mBodyString);
          } else {
            // With an encryptor, the JSON body is built from the encryptor's params only, not from
            // mBodyString.
            String bodyString = new JSONObject(mEncryptParams).toString();
            body = RequestBody.create(JSON_TYPE, bodyString);
          }
          call = okHttpClient.newCall(builder.headers(headers).post(body).tag(mTag).build());
          break;
        case POST_RAW:
          // The raw body is sent unchanged and no encryption output is applied to it, although the
          // encrypted headers are still attached.
          call = okHttpClient.newCall(new Request.Builder().url(mUrl).headers(headers).post(mBody).tag(mTag).build());
          break;
      }

      // Reached only if httpMethod matched no case, since each case above assigns call.
      if (call == null) {
        if (mIHttpCallback != null) {
          HttpLogger.printHttpEnd(false, "http call is invalid", String.valueOf(mTag));
          deliver(() -> mIHttpCallback.onFailure(2, "http call is invalid", null));
        }
        return;
      }

      // Network availability is checked after the call is built but before onStart, so an offline
      // request never reports onStart.
      if (!NetworkUtils.isAvailable()) {
        if (mIHttpCallback != null) {
          HttpLogger.printHttpEnd(false, "network is not available", String.valueOf(mTag));
          deliver(() -> mIHttpCallback.onFailure(7, "network is not available", null));
        }
        return;
      }

      if (mIHttpCallback != null) {
        deliver(mIHttpCallback::onStart);
      }

      // Monotonic boot-time clock, unaffected by wall-clock changes, taken right before enqueue
      // for HttpCallback's time correction.
      long startBootTime = SystemClock.elapsedRealtime();
      call.enqueue(new HttpCallback(mIHttpCallback, mIsMainThreadReturned, startBootTime));
      return;
    } catch (Throwable e) {
      if (mIHttpCallback != null) {
        HttpLogger.printHttpEnd(false, "http request process failed", String.valueOf(mTag));
        deliver(() -> mIHttpCallback.onFailure(4, "http request process failed", e));
      }
    }
  }

  /**
   * 处理Headers
   *
   * @return okhttp的headers对象
   */
  private Headers packHeaders() {
    Headers.Builder builder = new Headers.Builder();
    // With no encryptor output, the built Headers object is empty.
    if (mEncryptHeaders == null || mEncryptHeaders.isEmpty()) return builder.build();

    // 只添加值非空的Header
    for (String name : mEncryptHeaders.keySet()) {
      String value = String.valueOf(mEncryptHeaders.get(name));
      if (!TextUtils.isEmpty(value)) {
        builder.add(name, value);
      }
    }

    return builder.build();
  }

  /**
   * 按mIsMainThreadReturned在主线程或当前线程执行回调
   */
  private void deliver(Runnable step) {
    // With the flag false, the step runs inline on the calling worker thread.
    if (mIsMainThreadReturned) {
      EDUThreadManager.getInstance().runOnUiThread(step);
    } else {
      step.run();
    }
  }
}
