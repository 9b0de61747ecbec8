/*
 * Writes debug log lines for the URL, the request body and the outcome of an HTTP request, each
 * carrying the request tag so that lines from the same request can be matched.
 */
package com.iflytek.edu.apm.base.network;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;

/**
 * HTTP日志打印
 */
public class HttpLogger {

  private static final String TAG = "HttpLogger";

  /**
   * 打印Http请求Url参数
   *
   * @param url Http请求Url
   */
  public static void printHttpUrl(String url, String tag) {
    EDULog.d(TAG, "HTTP_URL" + "(" + tag + ")" + "==>" + url);
  }

  /**
   * 打印Http请求参数
   *
   * @param json 要打印Http请求参数的json字符串
   */
  public static void printHttpStart(String json, String tag) {
    EDULog.d(TAG, "HTTP_START" + "(" + tag + ")" + "==>\n" + EDULogBaseUtils.formatJson(json));
  }

  /**
   * 打印Http请求返回
   *
   * @param isSuccess true成功 false失败
   * @param json      要打印Http请求返回的json字符串
   */
  public static void printHttpEnd(boolean isSuccess, String json, String tag) {
    // Called once per outcome by HttpClient or HttpCallback; on failure, json holds a plain code
    // and message string rather than JSON.
    EDULog.d(TAG, "HTTP_END" + "(" + (isSuccess ? "SUCCESS" : "FAILURE") + ")" + "(" + tag + ")" + "==>\n" + EDULogBaseUtils.formatJson(json));
  }

}
