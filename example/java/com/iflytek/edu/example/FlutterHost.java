package com.iflytek.edu.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.edu.apm.base.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: plays a Flutter app against the plugin. Reads a JSON file of method calls
 * [{"method": "...", "arguments": {...}}] (path in -Dcalls; ${SERVER}, ${UPLOAD_CONFIG_URL} and
 * ${PUBLIC_KEY} in it are replaced by the stand-in server's values), delivers each through the
 * channel, prints each reply, then prints the rows the log server stand-in received.
 * Run: mvn -B -q test -Dtest=FlutterHost -Dcalls=example/flutter-calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("calls", "example/flutter-calls.json");
        StandInServers servers = new StandInServers();
        NetworkUtils.setPingHost("127.0.0.1");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)
                .replace("${SERVER}", servers.url())
                .replace("${UPLOAD_CONFIG_URL}", servers.uploadConfigUrl())
                .replace("${PUBLIC_KEY}", servers.publicKey);
        JSONArray calls = new JSONArray(text);
        System.out.println("[host] log server stand-in at " + servers.url() + ", " + calls.length() + " calls from " + path);

        ChannelHost host = new ChannelHost().attachActivity();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            String reply = host.call(method, toMap(call.optJSONObject("arguments")));
            System.out.println("[host] " + method + " -> " + reply);
            settle(300);
        }
        // waits until nothing new has arrived for 3 s (at most 30 s)
        int seen = -1;
        for (int quiet = 0, waited = 0; quiet < 3000 && waited < 30000; waited += 100) {
            int now = servers.logServer.receivedRows().size();
            quiet = now == seen ? quiet + 100 : 0;
            seen = now;
            settle(100);
        }
        servers.printRows("[host]");
        if (!host.dartCalls.isEmpty()) {
            System.out.println("[host] calls the plugin made to Dart: " + host.dartCalls);
        }
        host.detach();
        servers.stop();
    }

    /** Lets the main thread run what was posted to it, while the SDK's worker threads go on. */
    static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, Object> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
