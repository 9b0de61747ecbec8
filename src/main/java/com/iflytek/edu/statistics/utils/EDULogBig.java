/*
 * A logging facade for the statistics module. Each message's tag gets the prefix
 * "EDU.LogStas.Big.", and the message is sent both to android.util.Log and to EDULog.notifyLog.
 * The i, d and w methods and the stack-trace helpers check the enableLog flag; e and a direct call
 * to info do not. formatJson pretty-prints JSON text with tab indentation for readable log output.
 */
package com.iflytek.edu.statistics.utils;

import android.util.Log;

import com.iflytek.edu.apm.base.utils.EDULog;

public class EDULogBig {

    private static final String TAG_PRE   = "EDU.LogStas.Big.";
    private static final String EX_PRE    = "Exception.";

    private static final String D = "d";
    private static final String E = "e";
    private static final String I = "i";
    private static final String W = "w";

    /**
     * Shared by setEnableLog and enableLog. Setting it to false silences i, d, w and
     * printStackTrace, but not e or direct calls to info.
     */
    private static boolean      enableLog = true;

    public static void i(String tag, String msg) {
        if (enableLog) {
            info(tag, msg, null, I);
        }
    }

    public static void i(String tag, Throwable tr) {
        if (enableLog) {
            info(tag, "", tr, I);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (enableLog) {
            info(tag, msg, tr, I);
        }
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            info(tag, msg, null, D);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enableLog) {
            info(tag, msg, tr, D);
        }
    }

    public static void w(String tag, String msg) {
        if (enableLog) {
            info(tag, msg, null, W);
        }
    }

    public static void e(String tag, String msg) {
        // Always logs, even when logging is disabled.
        info(tag, msg, null, E);
    }

    /**
     * Any exception thrown while building the tag or logging is caught and passed to
     * printStackTrace, which does respect the flag.
     */
    public static void info(String tag, String msg, Throwable tr, String loglevel) {
        try {
            // For example, tag "SessionHelper" becomes "EDU.LogStas.Big.SessionHelper".
            final String fullTag = String.format("%s%s", TAG_PRE, tag);
            realLog(fullTag, msg, tr, loglevel);
            EDULog.notifyLog(fullTag, msg, tr, loglevel);
        } catch (final Exception e) {
            printStackTrace(e);
        }
    }

    private static void realLog(String tag, String msg, Throwable tr, String loglevel) {
        // An unknown level writes nothing to the Android log, but info still passes it to
        // notifyLog.
        switch (loglevel) {
            case D:
                Log.d(tag, msg, tr);
                break;
            case E:
                Log.e(tag, msg, tr);
                break;
            case I:
                Log.i(tag, msg, tr);
                break;
            case W:
                Log.w(tag, msg, tr);
                break;
            default:
                break;
        }
    }

    private static final int CHUNK_SIZE  = 4000;

    private static int lastIndexOfLF(byte[] byteArray, final int maxContent) {
        // Searches backward from min(maxContent + 4000, length - 1) across at most 4000 positions.
        // Because lend is 1, it tests byteArray[i] and returns the index of the last '\n' found.
        // With no newline in that window, it returns the start index h.
        int h = Math.min(maxContent + CHUNK_SIZE, byteArray.length - 1);
        for (int i = h; i >  h - CHUNK_SIZE; i--) {
            //assume that line_feed length is 1, so compare the last byte.
            int lend = 1;
            byte b = byteArray[i + 1 - lend];
            if (b == '\n') {
                // find last line feed
                return i;
            }
        }
        return h;
    }

    /**
     * Logged with the fixed tag "EDU.LogStas.Big.Exception." and an empty message; the Throwable
     * overload below behaves the same way.
     */
    public static void printStackTrace(final Exception e) {
        if (enableLog && e != null) {
            Log.e(TAG_PRE + EX_PRE, "", e);
            EDULog.notifyLog(TAG_PRE + EX_PRE, "", e, E);
        }
    }

    public static void printStackTrace(final Throwable e) {
        if (enableLog && e != null) {
            Log.e(TAG_PRE + EX_PRE, "", e);
            EDULog.notifyLog(TAG_PRE + EX_PRE, "", e, E);
        }
    }

    /**
     * Same effect as enableLog(boolean).
     */
    public static void setEnableLog(boolean enableLog) {
        EDULogBig.enableLog = enableLog;
    }

    public static boolean isLogEnabled() {
        return enableLog;
    }

    // Json format
    public static String formatJson(String json) {
        try {
            if (json == null || "".equals(json)) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            // '\0' means the first character has no predecessor, so a leading quote always toggles
            // the string state.
            char last = '\0';
            char current = '\0';
            int indent = 0;
            boolean isInQuotationMarks = false;
            // Outside quoted strings, each opening bracket adds a newline and one more tab, each
            // closing bracket drops a level before it, and each comma starts a new line. For
            // example, {"a":[1,2]} becomes "{", tab "a":[, two tabs "1,", two tabs "2", tab "]",
            // then "}", each on its own line.
            for (int i = 0; i < json.length(); i++) {
                last = current;
                current = json.charAt(i);
                switch (current) {
                    case '"':
                        // 遇到双引号 && 前一个字符不是反斜杠，需要切换引号状态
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
                            indent--;
                            addIndentBlank(sb, indent);
                        }
                        sb.append(current);
                        break;
                    // Backslashes are not copied. Because last still holds the backslash, an
                    // escaped quote that follows does not toggle the string state.
                    case '\\':
                        break;
                    case ',':
                        sb.append(current);
                        // 遇到逗号的前一个字符不是反斜杠 && 后面不在双引号中，需要换行
                        if (last != '\\' && !isInQuotationMarks) {
                            sb.append('\n');
                            addIndentBlank(sb, indent);
                        }
                        break;
                    default:
                        sb.append(current);
                        break;
                }
            }

            return sb.toString();
        } catch (Exception e) {
            printStackTrace(e);
        }
        return "";
    }

    /**
     * 添加space
     * @param sb StringBuilder
     * @param indent 当前的缩进值
     */
    private static void addIndentBlank(StringBuilder sb, int indent) {
        // Appends one tab per level. An indent of zero or less appends nothing, so an extra
        // closing bracket just loses its indentation.
        try {
            for (int i = 0; i < indent; i++) {
                sb.append('\t');
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * 是否启动日志
     *
     * @param enable
     */
    public static void enableLog(boolean enable) {
        enableLog = enable;
    }

}
