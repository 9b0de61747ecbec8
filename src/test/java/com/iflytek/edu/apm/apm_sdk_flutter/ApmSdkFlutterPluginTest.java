/*
 * Drives the Flutter method channel end to end under Robolectric. ChannelHost sends each call the
 * way a Dart app would and returns the reply; CoreTestSupport collects the rows the SDK uploads
 * and exposes them through rows() and row(key, value). Each test builds both helpers in setUp and
 * releases them in tearDown. Most tests attach an activity first, because init is refused without
 * one, and then init with arguments from initArgs that point all three addresses at the collecting
 * server. Uploads arrive asynchronously, so CoreTestSupport.await polls until the expected rows
 * are present.
 */
package com.iflytek.edu.apm.apm_sdk_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.edu.apm.apm_sdk_flutter.test.MyService;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.example.ChannelHost;
import com.iflytek.edu.statistics.log.CoreTestSupport;
import com.iflytek.edu.statistics.log.config.EDULogConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Each channel call through the plugin, as a Dart app sends it, checked on its reply and on the
 * rows the log server stand-in gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmSdkFlutterPluginTest {

    /**
     * The success reply: code 1 with an empty msg and empty data. It is compared as an exact
     * string, so key order and spacing matter.
     */
    private static final String OK = "{\"code\":1,\"msg\":\"\",\"data\":\"\"}";

    private CoreTestSupport sdk;
    private ChannelHost host;

    @Before
    public void setUp() throws Exception {
        sdk = new CoreTestSupport();
        host = new ChannelHost();
    }

    @After
    public void tearDown() {
        sdk.close();
        host.detach();
    }

    /**
     * Builds a map from alternating key/value arguments; for example, args("a", 1, "b", 2) gives
     * {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException at the last key, a non-String
     * key fails the cast, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Nests the pairs under an "event" key, which is the shape every event-style call in these
     * tests sends.
     */
    private static Map<String, Object> event(Object... pairs) {
        return args("event", args(pairs));
    }

    /**
     * modules becomes enableModuleFlag and bigData becomes isInitBigData. strategyConfig is a JSON
     * string that sends the APM host, the big-data host and the upload config URL to the test
     * server, and both public keys come from sdk.
     */
    private Map<String, Object> initArgs(int modules, boolean bigData) throws Exception {
        String strategy = new JSONObject().put("addr.apmHost", sdk.server.url()).put("addr.bigDataHost", sdk.server.url())
                .put("addr.uploadConfigUrl", sdk.server.url() + "/upload/config").toString();
        return args("appId", "app1", "apmAppSecret", "secret1", "apmPublicKey", sdk.publicKey,
                "statisticsAppId", "stats1", "statisticsAppSecret", "secret2", "statisticsPublicKey", sdk.publicKey,
                "isApp", "true", "channel", "test", "stage", "RELEASE", "enableModuleFlag", modules,
                "isInitBigData", bigData, "strategyConfig", strategy);
    }

    /**
     * Returns the first row whose evtId matches and whose tag is "end", and fails the test if
     * there is none. This is how the end half of a begin/end pair is found.
     */
    private JSONObject end(String eventId) {
        for (JSONObject row : sdk.rows()) {
            if (eventId.equals(row.optString("evtId")) && "end".equals(row.optString("tag"))) {
                return row;
            }
        }
        throw new AssertionError("no end row of " + eventId);
    }

    /**
     * Parses the reply and reads its code. A reply that is not JSON, such as "notImplemented",
     * makes this throw.
     */
    private static int code(String reply) throws Exception {
        return new JSONObject(reply).getInt("code");
    }

    @Test
    public void callsBeforeActivityOrInitAreRefused() throws Exception {
        // Without an attached activity, init answers with msg "context is null", preInit answers
        // -1, and the SDK stays uninitialised.
        assertEquals("context is null", new JSONObject(host.call("init", initArgs(0, false))).getString("msg"));
        assertEquals(-1, code(host.call("preInit", null)));
        assertFalse(EDULogConfigManager.getInstance().isInit());

        host.attachActivity();
        Map<String, Object> crash = args("data", args("userId", "u1", "env", args("flutter", "3"), "est", "st", "emsg", "m"));
        // With an activity but before init, a Flutter exception is refused, while extendLogInfo,
        // onEvent and preInit answer OK. Unknown methods and loadJsTrackBridge answer
        // "notImplemented".
        assertEquals(-1, code(host.call("postFlutterException", crash)));
        assertEquals(OK, host.call("extendLogInfo", args("extendInfo", "{\"a\":\"b\"}")));
        assertEquals(OK, host.call("onEvent", event("moduleId", "m", "eventId", "e")));
        assertEquals("notImplemented", host.call("loadJsTrackBridge", null));
        assertEquals("notImplemented", host.call("noSuchMethod", null));
        assertEquals(OK, host.call("preInit", null));
        // None of the calls accepted before init leads to an uploaded row.
        assertTrue(sdk.rows().isEmpty());
    }

    @Test
    public void apmEventsThroughTheChannel() throws Exception {
        host.attachActivity();
        assertEquals(OK, host.call("init", initArgs(0, false)));
        assertTrue(EDULogConfigManager.getInstance().isInit());
        assertEquals(OK, host.call("setUserId", args("userId", "student-1")));
        assertEquals(OK, host.call("extendLogInfo", args("extendInfo", "{\"grade\":\"7\"}")));
        assertEquals(OK, host.call("onEvent", event("moduleId", "reading", "eventId", "open", "extDic", "{\"book\":\"b1\"}")));
        assertEquals(OK, host.call("onEventTrackBegin", event("moduleId", "exam", "eventId", "submit")));
        assertEquals(OK, host.call("onEventTrack", event("moduleId", "exam", "eventId", "step")));
        // Waits until the begin row of submit has reached the server before the end call is sent.
        CoreTestSupport.await(() -> sdk.row("evtId", "submit") != null);
        assertEquals(OK, host.call("onEventTrackEnd", event("moduleId", "exam", "eventId", "submit")));
        assertEquals(OK, host.call("onEventBegin", event("moduleId", "chapter", "eventId", "read")));
        CoreTestSupport.await(() -> sdk.row("modId", "chapter") != null);
        assertEquals(OK, host.call("onEventEnd", event("moduleId", "chapter", "eventId", "read")));

        // Six event calls are made, yet the test waits for seven rows in total before reading any
        // of them.
        CoreTestSupport.await(() -> sdk.rows().size() == 7);
        JSONObject open = sdk.row("evtId", "open");
        // Earlier settings are attached to later events: uId comes from setUserId, ext from the
        // event's own extDic, and extData from extendLogInfo.
        assertEquals("student-1", open.getString("uId"));
        assertEquals("b1", open.getJSONObject("ext").getString("book"));
        assertEquals("7", open.getJSONObject("extData").getString("grade"));
        // The track begin, its step and its end share one traceId, and the chapter begin shares
        // its traceId with the read end row.
        String traceId = sdk.row("evtId", "submit").getString("traceId");
        assertEquals(traceId, sdk.row("evtId", "step").getString("traceId"));
        assertEquals(traceId, end("submit").getString("traceId"));
        assertEquals(sdk.row("modId", "chapter").getString("traceId"), end("read").getString("traceId"));
        // dur on the end row must be at least zero.
        assertTrue(end("read").getLong("dur") >= 0);

        // setLogcatEnable with false turns EDULog output off, and unInit then leaves the SDK
        // uninitialised.
        assertEquals(OK, host.call("setLogcatEnable", args("enable", false)));
        assertFalse(EDULog.isLogEnabled());
        assertEquals(OK, host.call("unInit", null));
        assertFalse(EDULogConfigManager.getInstance().isInit());
    }

    @Test
    public void statisticsCallsNeedBigDataAtInit() throws Exception {
        host.attachActivity();
        // Module flag 2 without isInitBigData: trackEvent still answers OK, but no custom row is
        // uploaded within the half-second wait.
        assertEquals(OK, host.call("init", initArgs(2, false)));
        assertEquals(OK, host.call("trackEvent", event("moduleId", "reading", "eventId", "share", "productId", "p1")));
        // A fixed sleep is used because a row that never comes has nothing to await.
        Thread.sleep(500);
        assertNull(sdk.row("type", "custom"));
        // unInit comes between the two inits, so the second init, with bigData true, is not made
        // on an SDK that is already initialised.
        host.call("unInit", null);

        assertEquals(OK, host.call("init", initArgs(2, true)));
        assertEquals(OK, host.call("trackEvent", event("moduleId", "reading", "eventId", "share", "productId", "p1",
                "extDic", "{\"to\":\"class\"}")));
        assertEquals(OK, host.call("onActiveLog", event("moduleId", "reading", "productId", "p1")));
        assertEquals(OK, host.call("onPageStart", event("viewName", "BookPage")));
        assertEquals(OK, host.call("onPageEnd", event("viewName", "BookPage")));
        // Only the pageEnd row is awaited. The custom, active and pageStart rows are then read
        // directly.
        CoreTestSupport.await(() -> sdk.row("type", "pageEnd") != null);
        JSONObject custom = sdk.row("type", "custom");
        assertEquals("share", custom.getString("evtId"));
        assertEquals("reading", custom.getString("modId"));
        // extData comes back as the same JSON string that was sent, not as a nested object.
        assertEquals("{\"to\":\"class\"}", custom.getString("extData"));
        // The moduleId of onActiveLog appears as modName, and the viewName of onPageStart appears
        // as viewPath.
        assertEquals("reading", sdk.row("type", "active").getString("modName"));
        assertEquals("BookPage", sdk.row("type", "pageStart").getString("viewPath"));
    }

    @Test
    public void flutterExceptionBecomesAnErrorRow() throws Exception {
        host.attachActivity();
        host.call("init", initArgs(0, false));
        // The env map ends up in the row's extData, and emsg and userId end up in the emsg and uId
        // fields.
        Map<String, Object> crash = args("data", args("userId", "u1", "env", args("flutter", "3.19.0"),
                "est", "#0 main (package:demo/main.dart:1)", "emsg", "RangeError"));
        assertEquals(OK, host.call("postFlutterException", crash));
        // Data with only emsg is refused with code -1. The assertion accepts either
        // ClassCastException or NullPointerException in the reply's data text.
        JSONObject reply = new JSONObject(host.call("postFlutterException", args("data", args("emsg", "no user"))));
        assertEquals(-1, reply.getInt("code"));
        assertTrue(reply.getString("data").contains("ClassCastException") || reply.getString("data").contains("NullPointerException"));

        CoreTestSupport.await(() -> sdk.row("etag", "flutter") != null);
        JSONObject row = sdk.row("etag", "flutter");
        assertEquals("RangeError", row.getString("emsg"));
        assertEquals("u1", row.getString("uId"));
        assertEquals("3.19.0", row.getJSONObject("extData").getString("flutter"));
        // Apart from an optional _start_ row there is exactly one row, so the refused call
        // uploaded nothing.
        assertEquals(1, sdk.rows().size() - (sdk.row("evtId", "_start_") != null ? 1 : 0));
    }

    @Test
    public void serviceAnrTestStartsTheTestService() {
        host.attachActivity();
        // ServiceANRTest answers null and starts MyService; Robolectric's record of started
        // services shows this.
        assertNull(host.call("ServiceANRTest", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mainThreadCrashIsAnsweredAsAnErrorAndTheChannelGoesOn() throws Exception {
        host.attachActivity();
        assertEquals(OK, host.call("init", initArgs(0, false)));
        // The main-thread crash comes back as an error string instead of escaping, and the
        // setUserId that follows still answers OK.
        assertEquals("error: error / by zero", host.call("MainThreadCrashTest", null));
        assertEquals(OK, host.call("setUserId", args("userId", "student-2")));
    }

    @Test
    public void crashCallbackTellsDartAndTheCrashIsStored() throws Exception {
        // A no-op default handler stops the deliberate child-thread crash from ending the test
        // run. The previous handler is restored in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            host.attachActivity();
            // The crash callback is registered before init, and each crash later reaches Dart as
            // one onAppCrash call.
            assertEquals(OK, host.call("registerCrashCallback", null));
            // enableModuleFlag is 8 | 16, which is 24. With it, both a java and a native crash row
            // are expected.
            host.call("init", initArgs(8 | 16, false));
            assertNull(host.call("ChildThreadCrashTest", null));
            CoreTestSupport.await(() -> sdk.row("etag", "java") != null);
            assertNull(host.call("NativeCrashTest", null));
            CoreTestSupport.await(() -> sdk.row("etag", "native") != null);
            // Two crashes give two onAppCrash calls, which host.dartCalls records in order.
            CoreTestSupport.await(() -> host.dartCalls.size() == 2);
            assertEquals("[onAppCrash, onAppCrash]", host.dartCalls.toString());
            JSONObject row = sdk.row("etag", "java");
            // The java crash row has an empty uci, an emsg naming ArrayIndexOutOfBoundsException,
            // and a file field.
            assertEquals("", row.getString("uci"));
            assertTrue(row.getString("emsg"), row.getString("emsg").contains("ArrayIndexOutOfBoundsException"));
            assertNotNull(row.getString("file"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
