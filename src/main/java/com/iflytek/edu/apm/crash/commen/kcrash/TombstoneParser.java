/*
 * Turns tombstone text into a flat map, reading line by line. Outside a section, each line is
 * tried as the process line, then the signal line, then a key: 'value' line, then a section
 * header; any other line, such as the star banner, is ignored. A header starts a section that
 * collects the following lines up to a blank line. The file is read before the emergency text, so
 * a key found in both keeps the emergency value.
 */
package com.iflytek.edu.apm.crash.commen.kcrash;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 {@link TombstoneWriter} 写出的 tombstone 文本。
 * 键："Crash type" 等头部字段；"pid"、"tid"、"tname"、"pname"；"signal"、"code"、"fault addr"；
 * 以及各段落名，如 "java stacktrace"、"registers"、"backtrace"、"stack"、"build id"。
 */
public class TombstoneParser {
    private static final Pattern KEY_VALUE = Pattern.compile("^([\\w ]+): '(.*)'$");
    /**
     * Example: "pid: 12, tid: 34, name: worker  >>> com.example <<<" gives pid 12, tid 34, tname
     * worker and pname com.example. The lazy name group stops at the two spaces before >>>.
     */
    private static final Pattern PROCESS_LINE = Pattern.compile("^pid: (\\d+), tid: (\\d+), name: (.*?)  >>> (.*) <<<$");
    private static final Pattern SIGNAL_LINE = Pattern.compile("^signal (.*?), code (.*?), fault addr (.*)$");
    private static final Pattern SECTION = Pattern.compile("^([\\w ]+):$");

    private TombstoneParser() {
    }

    /**
     * @param logPath   tombstone 文件，可为 null
     * @param emergency 写文件失败时回调带出的文本，可为 null
     */
    public static Map<String, String> parse(String logPath, String emergency) throws IOException {
        Map<String, String> map = new HashMap<>();
        // When both inputs are null the result is an empty map; a file that cannot be opened
        // throws instead.
        if (logPath != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logPath), StandardCharsets.UTF_8))) {
                parse(br, map);
            }
        }
        if (emergency != null) {
            parse(new BufferedReader(new StringReader(emergency)), map);
        }
        return map;
    }

    private static void parse(BufferedReader br, Map<String, String> map) throws IOException {
        String line;
        String section = null;
        StringBuilder body = new StringBuilder();
        while ((line = br.readLine()) != null) {
            // Inside a section, every non-blank line is body text, even one shaped like key:
            // 'value'.
            if (section != null) {
                if (line.isEmpty()) {
                    map.put(section, body.toString());
                    section = null;
                    body.setLength(0);
                } else {
                    body.append(line).append('\n');
                }
                continue;
            }
            Matcher m;
            if ((m = PROCESS_LINE.matcher(line)).matches()) {
                map.put("pid", m.group(1));
                map.put("tid", m.group(2));
                map.put("tname", m.group(3));
                map.put("pname", m.group(4));
            } else if ((m = SIGNAL_LINE.matcher(line)).matches()) {
                map.put("signal", m.group(1));
                map.put("code", m.group(2));
                map.put("fault addr", m.group(3));
            } else if ((m = KEY_VALUE.matcher(line)).matches()) {
                map.put(m.group(1), m.group(2));
            } else if ((m = SECTION.matcher(line)).matches()) {
                section = m.group(1);
            }
        }
        // A section cut off by the end of input is still stored.
        if (section != null) {
            map.put(section, body.toString());
        }
    }
}
