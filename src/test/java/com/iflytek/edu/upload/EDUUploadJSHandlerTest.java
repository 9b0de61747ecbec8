package com.iflytek.edu.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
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

import java.io.File;
import java.io.IOException;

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
        EDUUploadMaster.getInstance().init(params);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the page's callback has been evaluated, returns its argument. */
    private static JSONObject awaitCallback(WebView webView, String callback) throws Exception {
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
        EDUUploadJSHandler bridge = (EDUUploadJSHandler) shadowOf(webView).getJavascriptInterface("edOSSMessageHandler");

        bridge.OSSUpload_V2(new JSONObject().put("appId", "app1").put("filePath", file.getAbsolutePath())
                .put("objectKey", "h5/page.png").put("fileSuffix", "png").toString(), "onUploaded");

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
}
