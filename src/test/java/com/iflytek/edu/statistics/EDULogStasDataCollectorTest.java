/*
 * Tests the statistics collector through the rows it hands to its registered callback. setUp fills
 * EDULogCommonData as the core would, then inits the singleton collector, registers a callback
 * that records (store, row) pairs, and sets the user id and ext map. start() passes the switch map
 * to setConfig, which starts the collector; tearDown stops it. Rows are packed on a worker and
 * delivered through the main looper, so awaitRows idles that looper while polling. Tests cover
 * closing a stored session and booting a new one, page tracking both automatic and manual, active
 * and custom events, the H5 bridge in a WebView, and silence after stop or unInit.
 */
package com.iflytek.edu.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.bizbase.process.EDUProcessSyncManager;
import com.iflytek.edu.statistics.config.EDUBigDataConfigManager;
import com.iflytek.edu.statistics.session.SessionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The collector joined as the core joins it: init, callback, user and global ext, then setConfig
 * with the strategy map, which starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EDULogStasDataCollectorTest {

    /** One stored row: store type and the row handed to the callback. */
    private static class Row {
        final String store;
        final JSONObject row;
        final JSONObject content;

        Row(String store, JSONObject row) throws Exception {
            this.store = store;
            this.row = row;
            // Parsed eagerly, so a missing or non-JSON LOG_CONTENT fails inside the callback.
            this.content = new JSONObject(row.getString("LOG_CONTENT"));
        }
    }

    private static final String STATISTICS_APP_ID = "stat-app";
    /**
     * The list is read from the test thread and added to from the callback's thread.
     */
    private final List<Row> rows = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private EDULogStasDataCollector collector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the core fills from the app's config before it creates the collectors.
        EDULogCommonData data = EDULogCommonData.getInstance();
        data.setStatisticsAppId(STATISTICS_APP_ID);
        data.setStatisticsAppSecret("secret");
        data.setStatisticsPublicKey("public-key");
        data.setStatisticsHost("http://127.0.0.1:1");
        data.setDf("channel-1");
        // A singleton, so tearDown's stop is needed to keep one test's collector from producing
        // rows in the next.
        collector = EDULogStasDataCollector.getInstance();
        collector.init(app);
        collector.registerCollectionCallback((type, row) -> {
            try {
                rows.add(new Row(type, row));
            } catch (Exception e) {
                // The lambda cannot throw the checked exception from Row, so it is rethrown as an
                // assertion failure.
                throw new AssertionError(e);
            }
        });
        collector.setUserId("user-1");
        Map<String, String> ext = new HashMap<>();
        ext.put("school", "s1");
        collector.setExtendInfoMap(ext);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private void start() {
        start(false);
    }

    /**
     * Automatic page tracking is off unless asked for, so activities in other tests add no page
     * rows.
     */
    private void start(boolean autoPage) {
        Map<String, Object> config = new HashMap<>();
        config.put("collect.allSwitch", "1");
        config.put("collect.autoPageSwitch", autoPage ? "1" : "0");
        config.put("collect.jsBridgeSwitch", "1");
        config.put("collect.maxExtSize", 1024);
        collector.setConfig(config);
    }

    /** Waits until the worker has packed and the UI thread has delivered n rows. */
    private void awaitRows(int n) throws InterruptedException {
        // Polls for up to 30 seconds. The extra 100 ms wait and idle afterwards let a surplus row
        // arrive, so the equality check also catches too many rows; awaitRows(0) therefore asserts
        // that none appear.
        long end = System.currentTimeMillis() + 30_000;
        while (rows.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, rows.size());
    }

    private static void assertCommon(Row r, String type, int level) throws Exception {
        assertEquals("EDULOGSTAS", r.row.getString("LOG_SOURCE"));
        assertEquals(type, r.row.getString("LOG_TYPE"));
        assertEquals(level, r.row.getInt("LOG_LEVEL"));
        assertEquals(app().getPackageName(), r.row.getString("PKG_NAME"));
        JSONObject c = r.content;
        assertEquals(type, c.getString("type"));
        // A session id is 32 characters long, as the stored id in the first test is.
        assertEquals(32, c.getString("sid").length());
        assertEquals("user-1", c.getString("uId"));
        assertEquals(STATISTICS_APP_ID, c.getString("appId"));
        // gExtData is the ext map serialised as a JSON string.
        assertEquals("{\"school\":\"s1\"}", c.getString("gExtData"));
        assertEquals(app().getPackageName(), c.getString("appPkg"));
        // The app's own label as Android reports it, not a fixed text.
        assertEquals(app().getPackageManager().getApplicationLabel(app().getApplicationInfo()).toString(),
                c.getString("appName"));
        assertEquals("2.1.2.8", c.getString("sdkVer"));
        assertFalse(c.getString("logId").isEmpty());
        assertTrue(c.getLong("crtTs") > 0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void resumeAfterStartClosesThePreviousSessionAndBootsANewOneAndTracksTheActivity() throws Exception {
        // A session left by an earlier run of the app, ended a minute ago.
        EDUProcessSyncManager.getInstance().putSpString(SessionHelper.SESSION_ID, "0123456789abcdef0123456789abcdef");
        long oldEnd = System.currentTimeMillis() - 60_000;
        // The close row must report this stored value as its endTime.
        EDUProcessSyncManager.getInstance().putSpLong("EDULOGSTAS_SESSION_END_TIME", oldEnd);
        start(true);
        // setup drives the activity through create, start and resume, which yields the
        // autoPageStart row.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Expected in order: close of the stored session, boot of a new one, then autoPageStart.
        awaitRows(3);

        Row close = rows.get(0);
        assertEquals("edu_log_track", close.store);
        assertCommon(close, "close", 1);
        assertEquals(oldEnd, close.content.getLong("endTime"));
        assertEquals("0123456789abcdef0123456789abcdef", close.content.getString("sid"));

        Row boot = rows.get(1);
        assertEquals("edu_log_track", boot.store);
        assertCommon(boot, "boot", 1);
        // The boot row must carry a newly generated sid, not the stored one.
        assertNotEquals(close.content.getString("sid"), boot.content.getString("sid"));

        Row enter = rows.get(2);
        assertEquals("edu_log_page", enter.store);
        assertCommon(enter, "autoPageStart", 2);
        assertEquals(Activity.class.getName(), enter.content.getString("viewPath"));
        // Pausing gives autoPageEnd with the same viewUniId as the enter row and the new session's
        // sid.
        activity.pause();
        awaitRows(4);
        Row exit = rows.get(3);
        assertCommon(exit, "autoPageEnd", 2);
        assertEquals(enter.content.getString("viewUniId"), exit.content.getString("viewUniId"));
        assertEquals(boot.content.getString("sid"), exit.content.getString("sid"));
    }

    @Test
    public void appCallsMakeTheirRows() throws Exception {
        start();
        awaitRows(1); // boot of the first session, as no session was stored yet
        // Cleared so the rows below start at index 0.
        rows.clear();

        collector.createActiveLog("mod", "prd");
        collector.onViewManualEnter("Home");
        collector.onViewManualExit("Home");
        // The asserts below map eventId to evtId, childModuleId to modId, productId to prdId, and
        // extDic to extData as a JSON string.
        collector.createCustomEvent("{\"eventId\":\"e1\",\"childModuleId\":\"m1\",\"productId\":\"p1\","
                + "\"extDic\":{\"k\":\"v\"}}");
        awaitRows(4);

        Row active = rows.get(0);
        assertEquals("edu_log_track", active.store);
        assertCommon(active, "active", 1);
        assertEquals("mod", active.content.getString("modName"));
        assertEquals("prd", active.content.getString("prdId"));

        Row enter = rows.get(1);
        Row exit = rows.get(2);
        assertEquals("edu_log_page", enter.store);
        assertCommon(enter, "pageStart", 2);
        assertCommon(exit, "pageEnd", 2);
        assertEquals("Home", exit.content.getString("viewPath"));
        // Both page rows share one 32-character viewUniId.
        assertEquals(32, enter.content.getString("viewUniId").length());
        assertEquals(enter.content.getString("viewUniId"), exit.content.getString("viewUniId"));

        // No "level" in the event: the custom default (2) is kept.
        Row custom = rows.get(3);
        assertCommon(custom, "custom", 2);
        assertEquals("e1", custom.content.getString("evtId"));
        assertEquals("m1", custom.content.getString("modId"));
        assertEquals("p1", custom.content.getString("prdId"));
        assertEquals("{\"k\":\"v\"}", custom.content.getString("extData"));
    }

    @Test
    public void pageInWebViewSendsItsEventThroughTheBridge() throws Exception {
        start();
        awaitRows(1);
        rows.clear();
        WebView webView = new WebView(app);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registers the bridge object on the WebView, which is fetched below under
        // EDU_APP_H5_BRIDGE.
        collector.loadJsTrackBridge(webView, "https://example.invalid/page.html");
        webView.loadUrl("https://example.invalid/page.html");

        // What the page's script calls on window.EDU_APP_H5_BRIDGE.
        Object bridge = shadowOf(webView).getJavascriptInterface("EDU_APP_H5_BRIDGE");
        Method enabled = bridge.getClass().getMethod("edu_enable_js_call_app");
        Method call = bridge.getClass().getMethod("edu_trackdata_js_call_app", String.class);
        // setAccessible lets the reflective calls go through even when the bridge's class is not
        // public.
        enabled.setAccessible(true);
        call.setAccessible(true);
        assertEquals(true, enabled.invoke(bridge));
        // The event is itself a JSON string nested in the message. Reply codes seen here: 0 for a
        // handled track message, 2 for an unknown type, 1 for text that is not JSON.
        String reply = (String) call.invoke(bridge, "{\"type\":\"track\",\"appId\":\"h5app\",\"gExt\":{\"g\":\"1\"},"
                + "\"event\":\"{\\\"eventId\\\":\\\"je\\\",\\\"moduleId\\\":\\\"jm\\\",\\\"productId\\\":\\\"jp\\\"}\"}");
        assertEquals(0, new JSONObject(reply).getInt("code"));
        assertEquals(2, new JSONObject((String) call.invoke(bridge, "{\"type\":\"other\"}")).getInt("code"));
        assertEquals(1, new JSONObject((String) call.invoke(bridge, "not json")).getInt("code"));
        awaitRows(1);

        Row row = rows.get(0);
        assertEquals("edu_log_track", row.store);
        assertEquals("custom", row.row.getString("LOG_TYPE"));
        assertEquals("je", row.content.getString("evtId"));
        assertEquals("jm", row.content.getString("modId"));
        // The page's appId and gExt replace the collector's own statistics app id and school ext
        // in this row.
        assertEquals("h5app", row.content.getString("appId"));
        assertEquals("{\"g\":\"1\"}", row.content.getString("gExtData"));

        // After unInit the page may still call the bridge: the event is dropped, nothing throws.
        rows.clear();
        collector.unInit();
        long end = System.currentTimeMillis() + 5000;
        // unInit finishes asynchronously; the wait, up to 5 seconds, ends once
        // EDUBigDataConfigManager no longer holds a user id.
        while (EDUBigDataConfigManager.getInstance().getUserId() != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // The bridge still answers code 0 even though the event is dropped.
        assertEquals(0, new JSONObject((String) call.invoke(bridge, "{\"type\":\"pageStart\",\"viewPath\":\"p\"}")).getInt("code"));
        awaitRows(0);
    }

    @Test
    public void nothingIsProducedAfterStop() throws Exception {
        start();
        awaitRows(1);
        rows.clear();
        collector.stop();

        collector.createActiveLog("mod", "prd");
        collector.onViewManualEnter("Home");
        collector.createCustomEvent("{\"eventId\":\"e1\",\"childModuleId\":\"m1\",\"productId\":\"p1\",\"extDic\":{}}");
        Robolectric.buildActivity(Activity.class).setup().pause();
        WebView webView = new WebView(app);
        collector.loadJsTrackBridge(webView, "https://example.invalid/page.html");
        // After stop, loadJsTrackBridge must not register the bridge at all.
        assertEquals(null, shadowOf(webView).getJavascriptInterface("EDU_APP_H5_BRIDGE"));
        // Nothing from the manual calls, the activity lifecycle or the WebView may reach the
        // callback.
        awaitRows(0);
    }
}
