/*
 * Sends the SDK's own log lines to android.util.Log and then to an optional ILogListener, adding
 * the "EDU.LogStas.C." prefix to each tag. The level methods check the static enableLog switch and
 * then call info. info formats the tag, prints through realLog by level letter and then calls
 * notifyLog. The switch does not gate the e methods or info itself, so errors are always printed
 * and forwarded. The class also turns throwables into stack-trace strings and re-indents JSON text
 * for display.
 */
package com.iflytek.edu.apm.center.collect.base;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 项目名称：EDULog
 * 类描述：日志类
 */
public final class EDULogC {

    private static final String TAG_PRE = "EDU.LogStas.C.";
    private static final String EX_PRE = "E.";

    /**
     * 信息的日志
     */
    private final static String LEVEL_INFO = "i";
    /**
     * 详细的日志
     */
    private final static String LEVEL_VERBOSE = "v";
    /**
     * 调式日志
     */
    private final static String LEVEL_DEBUG = "d";
    /**
     * 警告日志
     */
    private final static String LEVEL_WARN = "w";
    /**
     * 错误日志
     */
    private final static String LEVEL_ERROR = "e";

    private static final int CHUNK_SIZE = 4000;

    /**
     * Off by default; i, v, d, w and printStackTrace do nothing until setEnableLog(true), while e
     * and direct info calls ignore it.
     */
    private static boolean enableLog = false;

    private static ILogListener mListener;

    private EDULogC(){
        //不允许类实例化、不允许扩展
    }

    /**
     * 获取异常栈信息字符串
     */
    public static String getStackTraceString(Throwable tr) {
        //tr 为 null 时返回提示信息
        if(tr == null){
            return "[warn] Throwable is null, not any message!";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the trace and its cause chain into the StringWriter, and flush
        // makes sure all of it is in the buffer before toString.
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * 输出信息的日志
     *
     * @param msg 待打印的日志内容
     */
    public static void i(final String tag, final String msg) {
        if(!enableLog){
            return;
        }
        info(tag, msg, null, LEVEL_INFO);
    }

    /**
     * 输出详细的日志
     *
     * @param tag 待打印日志的Tag
     * @param msg 待打印的日志内容
     */
    public static void v(final String tag, final String msg) {
        if(!enableLog){
            return;
        }
        info(tag, msg,null, LEVEL_VERBOSE);
    }

    public static void i(final String tag, final Throwable tr){
        if(!enableLog){
            return;
        }
        info(tag, "", tr, LEVEL_INFO);
    }

    public static void i(final String tag, final String msg, final Throwable tr){
        if(!enableLog){
            return;
        }
        info(tag, msg, tr, LEVEL_INFO);
    }

    /**
     * 输出调式日志
     *
     * @param msg 待打印的日志内容
     */
    public static void d(final String tag, final String msg) {
        boolean isAPMSdk;
        if (tag != null) {
            // Tags containing "apmsdkself" are dropped by this two-argument debug call even when
            // logging is enabled; the three-argument d does not filter them.
            isAPMSdk = tag.contains("apmsdkself");
        } else {
            isAPMSdk = false;
        }

        if (enableLog && !isAPMSdk) {
            info(tag, msg, null, LEVEL_DEBUG);
        }
    }

    public static void d(final String tag, final String msg, final Throwable tr){
        if(!enableLog){
            return;
        }
        info(tag, msg, tr, LEVEL_DEBUG);
    }

    /**
     * 输出警告的日志
     *
     * @param msg 待打印的日志内容
     */
    public static void w(final String tag, final String msg) {
        if(!enableLog){
            return;
        }
        info(tag, msg, null, LEVEL_WARN);
    }

    /**
     * 输出错误的日志
     *
     * @param msg 待打印的日志内容
     */
    public static void e(final String tag, final String msg) {
        // Error logs skip the enableLog check, so they always reach Log.e and the listener.
        info(tag, msg, null, LEVEL_ERROR);
    }

    public static void e(final String tag, final String msg, final Throwable throwable) {
        info(tag, msg, throwable, LEVEL_ERROR);
    }

    /**
     * 加上标签前缀后打印日志，并通知监听者
     */
    public static void info(final String tag, final String msg, final Throwable tr, final String logLevel) {
        try {
            // A null tag is formatted as the text "null", giving "EDU.LogStas.C.null". An
            // exception from printing or from the listener is caught and passed to
            // printStackTrace, which prints only when logging is enabled.
            String tagShow = String.format("%s%s", TAG_PRE, tag);
            realLog(tagShow, msg, tr, logLevel);
            notifyLog(tagShow, msg, tr, logLevel);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static void notifyLog(String tag, String msg, Throwable tr, String logLevel) {
        // The listener gets the tag as passed in, already prefixed when called from info or
        // printStackTrace, plus the single-letter level.
        if (mListener != null) {
            mListener.log(tag, msg, tr, logLevel);
        }
    }

    private static void realLog(String tag, String msg, Throwable tr, String logLevel) {
        // The level is one of the single-letter constants; any other string prints nothing here
        // but still reaches the listener from info. A null throwable prints only the message.
        switch (logLevel) {
            case LEVEL_INFO:
                Log.i(tag, msg, tr);
                break;
            case LEVEL_VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case LEVEL_DEBUG:
                Log.d(tag, msg, tr);
                break;
            case LEVEL_WARN:
                Log.w(tag, msg, tr);
                break;
            case LEVEL_ERROR:
                Log.e(tag, msg, tr);
                break;
            default:
                break;
        }
    }

    private static int lastIndexOfLF(byte[] bytes, int start){
        int ceiling = Math.min(start + CHUNK_SIZE, bytes.length - 1);
        int floor = ceiling - CHUNK_SIZE;
        for(int i = ceiling; i > floor; i--){
            if(bytes[i] == '\n') return i;
        }
        return ceiling;
    }

    /** 打印异常栈信息 */
    public static void printStackTrace(Throwable e) {
        // Logs under the fixed tag "EDU.LogStas.C.E." with an empty message, so only the stack
        // trace is shown; a null throwable or disabled logging prints nothing.
        if (enableLog && e != null) {
            Log.e(TAG_PRE + EX_PRE, "", e);
            notifyLog(TAG_PRE + EX_PRE, "", e, LEVEL_ERROR);
        }
    }

    /**
     * 功能：设置是否输出日志
     *
     * @param isEnableLog
     */
    public static void setEnableLog(boolean isEnableLog) {
        enableLog = isEnableLog;
    }

    /** 判断是否需要打印获真正打印日志 */
    public static boolean isLogEnabled(){
        return enableLog;
    }

    /**
     * 功能：格式化 Json
     *
     * @param jsonStr json 字符串
     * @return 格式化后的 json 字符串
     */
    public static String formatJson(String jsonStr) {
        // Breaks the line after { [ and , and before } ], but only outside strings, indenting one
        // tab per level. {"a":1} becomes three lines: {, a tab-indented "a":1, and }. Backslashes
        // are dropped, and a quote right after an unpaired one does not end a string. Null or
        // empty input returns "".
        try {
            if (jsonStr == null || "".equals(jsonStr)) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            char last;
            char current = '\0';
            int indent = 0;
            boolean isInQuotationMarks = false;
            for (int i = 0; i < jsonStr.length(); i++) {
                // last holds the previous character, after any reset below, and decides whether a
                // quote or comma counts as escaped.
                last = current;
                current = jsonStr.charAt(i);
                switch (current) {
                    case '"':
                        if (last != '\\') {
                            isInQuotationMarks = !isInQuotationMarks;
                        }
                        sb.append(current);
                        break;
                    case '{':
                    case '[':
                        sb.append(current);
                        if (!isInQuotationMarks) {
                            sb.append('\n');
                            indent++;
                            addIndentBlank(sb, indent);
                        }
                        break;
                    case '}':
                    case ']':
                        if (!isInQuotationMarks) {
                            sb.append('\n');
                            // Extra closing brackets can push indent below zero; addIndentBlank
                            // then adds no tabs.
                            indent--;
                            addIndentBlank(sb, indent);
                        }
                        sb.append(current);
                        break;
                    case ',':
                        sb.append(current);
                        // A comma right after a backslash stays on the same line.
                        if (last != '\\' && !isInQuotationMarks) {
                            sb.append('\n');
                            addIndentBlank(sb, indent);
                        }
                        break;
                    case '\\':
                        if (last == '\\') {
                            // An escaped backslash pair clears current so the next quote is not
                            // treated as escaped. For a, two backslashes and a quote, the second
                            // backslash clears current, so the following quote still toggles the
                            // string state.
                            current = '\0';
                        }
                        break;
                    default:
                        sb.append(current);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            printStackTrace(e);
        }
        return "";
    }

    /**
     * 功能：添加缩进
     *
     * @param sb
     * @param indent 缩进数
     */
    private static void addIndentBlank(StringBuilder sb, int indent) {
        try {
            // A zero or negative indent appends nothing.
            for (int i = 0; i < indent; i++) {
                sb.append('\t');
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Receives each line passed to notifyLog with its tag, message, throwable and level letter. It
     * runs on the caller's thread, and an exception it throws during info is caught there.
     */
    public interface ILogListener{
        void log(String tag, String msg, Throwable tr, String logLevel);
    }
}
