/*
 * OkHttp interceptor that repeats failed calls only for registered URLs. add stores the URLs and
 * needRetry matches a request against them. intercept re-sends an unsuccessful request up to
 * maxRetry times, sleeping retryIntervalMillis before each attempt. The URL list is guarded by the
 * instance lock because add and intercept can run on different threads.
 */
package com.iflytek.edu.apm.base.network;

import android.text.TextUtils;

import com.iflytek.edu.apm.base.utils.EDULog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 重试拦截器
 */
public class RetryInterceptor implements Interceptor {

  private static final String TAG = "RetryInterceptor";
  /**
   * 需要重试的URL列表
   */
  private final List<URL> mRetryUrlList;
  /**
   * 最大重试次数
   */
  private int maxRetry = 3;
  /**
   * 每次重试间隔时间 单位毫秒
   */
  private long retryIntervalMillis = 1000 * 60;

  public RetryInterceptor() {
    mRetryUrlList = new ArrayList<>();
  }

  public RetryInterceptor(int maxRetry, long retryIntervalMillis) {
    this.maxRetry = maxRetry;
    this.retryIntervalMillis = retryIntervalMillis;
    mRetryUrlList = new ArrayList<>();
  }

  private synchronized boolean needRetry(URL url) {
    for (URL retryUrl : mRetryUrlList) {
      if (isSameUrl(retryUrl, url)) return true;
    }
    return false;
  }

  /**
   * 添加重试URL
   *
   * @param url 重试Url
   */
  public synchronized void add(String url) {
    try {
      // A malformed URL is printed and skipped, so it can never match.
      mRetryUrlList.add(new URL(url));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  private static boolean isSameUrl(URL o1, URL o2) {
    // Fragment and user info are ignored; ports compare as written, and java.net.URL reports -1
    // when no port is given, so a URL with an explicit default port does not match the same URL
    // without one.
    return TextUtils.equals(o1.getProtocol(), o2.getProtocol()) &&
        TextUtils.equals(o1.getHost(), o2.getHost()) &&
        TextUtils.equals(String.valueOf(o1.getPort()), String.valueOf(o2.getPort()))
        && TextUtils.equals(o1.getPath(), o2.getPath())
        && TextUtils.equals(o1.getQuery(), o2.getQuery());
  }

  @SuppressWarnings("NullableProblems")
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);

    // 1.0 如果不是重试URL直接返回不做重试处理
    if (!needRetry(chain.request().url().url())) {
      return response;
    }

    int retryCounts = 0;
    // With the default of 3, a call is sent at most 4 times in all, and a successful response at
    // any point ends the loop.
    while (!response.isSuccessful() && retryCounts < maxRetry) {
      try {
        // An interrupt stops the retries: the flag is restored and the last response returned.
        Thread.sleep(retryIntervalMillis);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
      retryCounts++;
      EDULog.d(TAG, "retry counts:" + retryCounts);
      // The previous response is closed before proceeding again, so its connection and body are
      // released.
      response.close();
      response = chain.proceed(request);
    }

    return response;
  }

}
