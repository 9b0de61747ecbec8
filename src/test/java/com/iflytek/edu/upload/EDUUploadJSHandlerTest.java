/*
 * Checks the JavaScript upload bridges against a local upload server. Class setup starts the
 * endpoints and initialises the shared upload master with their config URL once for all tests.
 * Each test registers a bridge on a WebView, gets the object the page would call, and calls an
 * upload method with JSON parameters and a callback name. It then runs the main looper until the
 * bridge evaluates the callback script, parses its JSON argument and fetches the remote file to
 * compare bytes. Two more cases check that overlapping uploads answer their own callbacks, and
 * that after the WebView is garbage collected a result is only logged.
 */
package com.iflytek.edu.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.iflytek.edu.stub.server.UploadEndpoints;
import com.iflytek.edu.upload.bean.EDUOutUploadConfigParam;
import com.iflytek.edu.upload.js.EDUUploadJSHandler;
import com.iflytek.edu.upload.js.EDUUploadOriginalJSHandler;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page calls the bridge object registered as edOSSMessageHandler; the bridge uploads the file
 * and calls the page's callback function with the result.
 */
@RunWith(RobolectricTestRunner.class)
public class EDUUploadJSHandlerTest {

    static UploadEndpoints server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = UploadEndpoints.start();
        server.provider = "huawei";
        EDUUploadParams params = new EDUUploadParams();
        params.setConfigUrl(server.baseUrl() + "/upload/config");
        // The upload master is a singleton and is initialised once for every test in the class.
        EDUUploadMaster.getInstance().init(params);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the page's callback has been evaluated, returns its argument. */
    private static JSONObject awaitCallback(WebView webView, String callback) throws Exception {
        // The wait has a 60 second deadline. Only the last evaluated script is checked:
        // "onUploaded({...})" becomes the JSON between "onUploaded(" and the final ")".
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(callback + "(")) {
                return new JSONObject(js.substring(callback.length() + 1, js.length() - 1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("page callback not called");
    }

    private static EDUOutUploadConfigParam config() {
        EDUOutUploadConfigParam config = new EDUOutUploadConfigParam();
        config.setToken("user-token");
        return config;
    }

    @Test
    public void x5BridgeUploadsForThePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = EDUUploadMasterTest.randomBytes(1500);
        File file = EDUUploadMasterTest.writeFile("page.png", data);
        com.tencent.smtt.sdk.WebView webView = new com.tencent.smtt.sdk.WebView(context);
        new EDUUploadJSHandler().setJSInterface(context, webView, config());
        // This is the object registered under edOSSMessageHandler, which is what the page would
        // call.
        EDUUploadJSHandler bridge = (EDUUploadJSHandler) shadowOf(webView).getJavascriptInterface("edOSSMessageHandler");

        bridge.OSSUpload_V2(new JSONObject().put("appId", "app1").put("filePath", file.getAbsolutePath())
                .put("objectKey", "h5/page.png").put("fileSuffix", "png").toString(), "onUploaded");

        // From this bridge, result is an object holding remotePath; the system WebView bridge
        // below returns the path directly as a string.
        JSONObject answer = awaitCallback(webView, "onUploaded");
        assertEquals(0, answer.getInt("errorCode"));
        assertArrayEquals(data, EDUUploadMasterTest.fetch(answer.getJSONObject("result").getString("remotePath")));
    }

    @Test
    public void systemWebViewBridgeUploadsForThePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = EDUUploadMasterTest.randomBytes(1700);
        File file = EDUUploadMasterTest.writeFile("doc.pdf", data);
        WebView webView = new WebView(context);
        new EDUUploadOriginalJSHandler().setJSInterface(context, webView, config());
        EDUUploadOriginalJSHandler bridge = (EDUUploadOriginalJSHandler) shadowOf(webView).getJavascriptInterface("edOSSMessageHandler");

        bridge.OSSUpload(new JSONObject().put("appId", "app1").put("filePath", file.getAbsolutePath())
                .put("objectKey", "h5/doc.pdf").toString(), "onUploaded");

        JSONObject answer = awaitCallback(webView, "onUploaded");
        assertEquals(0, answer.getInt("errorCode"));
        assertArrayEquals(data, EDUUploadMasterTest.fetch(answer.getString("result")));
    }

    /** The "result" of a callback call such as onFirst({...}), which must call the given function. */
    private static String result(String js, String callback) throws Exception {
        // The script must call the expected function, and the text between its parentheses is
        // parsed as JSON.
        assertTrue(js, js.startsWith(callback + "("));
        return new JSONObject(js.substring(callback.length() + 1, js.length() - 1)).getString("result");
    }

    private static String params(File file, String objectKey) throws Exception {
        return new JSONObject().put("appId", "app1").put("filePath", file.getAbsolutePath()).put("objectKey", objectKey).put("fileSuffix", "png").toString();
    }

    @Test
    public void overlappingUploadsAnswerTheirOwnCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new CopyOnWriteArrayList<>();
        // Overriding evaluateJavascript keeps every script in a thread-safe list, since both
        // callbacks must be seen and not just the last one.
        WebView webView = new WebView(context) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                calls.add(script);
            }
        };
        new EDUUploadOriginalJSHandler().setJSInterface(context, webView, config());
        EDUUploadOriginalJSHandler bridge = (EDUUploadOriginalJSHandler) shadowOf(webView).getJavascriptInterface("edOSSMessageHandler");
        byte[] first = EDUUploadMasterTest.randomBytes(1100);
        byte[] second = EDUUploadMasterTest.randomBytes(1200);

        bridge.OSSUpload(params(EDUUploadMasterTest.writeFile("first.png", first), "h5/first.png"), "onFirst");
        bridge.OSSUpload(params(EDUUploadMasterTest.writeFile("second.png", second), "h5/second.png"), "onSecond");

        long end = System.currentTimeMillis() + 60_000;
        while (calls.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> sorted = new ArrayList<>(calls);
        // Sorting puts "onFirst(" before "onSecond(" ('F' before 'S'), so index 0 is the first
        // upload whichever one finished first.
        Collections.sort(sorted);
        assertEquals(2, sorted.size());
        assertArrayEquals(first, EDUUploadMasterTest.fetch(result(sorted.get(0), "onFirst")));
        assertArrayEquals(second, EDUUploadMasterTest.fetch(result(sorted.get(1), "onSecond")));
    }

    /** Results that arrive after the page's WebView was collected are dropped, not a crash. */
    @Test
    public void resultsAfterTheWebViewWasCollectedAreDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebView webView = new WebView(context);
        // The bridge stays in a local variable while the WebView is reachable only through the
        // weak reference.
        EDUUploadOriginalJSHandler bridge = new EDUUploadOriginalJSHandler();
        bridge.setJSInterface(context, webView, config());
        WeakReference<WebView> collected = new WeakReference<>(webView);
        // Dropping the only strong reference lets the WebView be collected; assertNull below fails
        // if anything the bridge keeps still holds it.
        webView = null;
        long end = System.currentTimeMillis() + 60_000;
        while (collected.get() != null && System.currentTimeMillis() < end) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(collected.get());
        File file = EDUUploadMasterTest.writeFile("late.png", EDUUploadMasterTest.randomBytes(900));

        bridge.OSSUpload_V2(params(file, "h5/late2.png"), "onV2");
        bridge.OSSUpload(params(file, "h5/late1.png"), "onV1");

        // With no WebView, each callback shows up only as an EDUUpload log line starting
        // "[callJs]:" and its name. This wait shares the 60 second deadline with the collection
        // loop.
        for (String js : new String[]{"[callJs]:onV2(", "[callJs]:onV1("}) {
            while (ShadowLog.getLogsForTag("EDUUpload").stream().noneMatch(item -> item.msg.startsWith(js))) {
                assertTrue(js, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }
}
