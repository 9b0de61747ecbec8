/*
 * Drives the public logging API the way an app does and checks the rows that reach the local log
 * server or stay in storage. Each test gets a new CoreTestSupport in setUp and initialises the SDK
 * against it. It then calls API methods and waits with CoreTestSupport.await until the expected
 * rows appear before checking their fields. The cases cover APM events and trace ids, exception
 * and runtime rows, file uploads with their error codes, the log printer, config checks and remote
 * levels, forwarding the user id to a bound log service, a charging scene and rows kept while
 * offline. tearDown closes the support so the servers stop between tests.
 */
package com.iflytek.edu.statistics.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.thread.EDULogThreadManager;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;
import com.iflytek.edu.apm.hd.service.LogService;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.statistics.log.apm.pack.LogContentPackHelper;
import com.iflytek.edu.statistics.log.common.EDULogConfig;
import com.iflytek.edu.statistics.log.config.EDULogConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The public API as an app calls it, checked on what the log server stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class EDULogStatisticsTest {

    private Context context;
    private CoreTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sdk = new CoreTestSupport();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void apmEventsAreStoredAndUploaded() throws Exception {
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        // The spaces around the id are trimmed; the submit row below carries "user1".
        EDULogStatistics.setUserId("  user1  ");
        EDUAPMLogStatistics.onEvent(new EDUApmLogEvent("pay", "submit"));
        EDUApmLogEvent order = new EDUApmLogEvent("pay", "order");
        // the end is asked for while the worker has not yet packed the begin
        CountDownLatch packing = new CountDownLatch(1);
        // The task waits on the latch, so the order begin and end are both queued behind it before
        // either is handled. If the task is interrupted, it sets the interrupt flag again and
        // ends.
        EDULogThreadManager.getInstance().getCusThreadRun("LOG_SOURCE_APMTRACK", () -> {
            try {
                packing.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The trace id returned here must be passed back to onEventEnd.
        String traceId = EDUAPMLogStatistics.onEventBegin(order);
        EDUAPMLogStatistics.onEventEnd(order, traceId);
        packing.countDown();
        EDUAPMLogStatistics.onEventTrackBegin(new EDUApmLogEvent("scan", "page"));
        // The track end finds its begin by module, so the scan begin's row must exist before the
        // end is sent.
        CoreTestSupport.await(() -> sdk.row("tag", "start") != null && sdk.row("modId", "scan") != null);
        EDUAPMLogStatistics.onEventTrackEnd(new EDUApmLogEvent("scan", "other"));

        // Six rows are expected here: among them the _start_ row, submit, the two order rows that
        // share the trace id, and the scan begin and end.
        CoreTestSupport.await(() -> sdk.rows().size() == 6);
        assertNotNull(sdk.row("evtId", "_start_"));
        JSONObject submit = sdk.row("evtId", "submit");
        assertEquals("user1", submit.getString("uId"));
        assertEquals("app1", submit.getString("appId"));
        // begin and end of one event share the traceId handed to the caller
        int withTrace = 0;
        for (JSONObject row : sdk.rows()) {
            withTrace += traceId.equals(row.optString("traceId")) ? 1 : 0;
        }
        // Exactly two means no row other than the order begin and end uses this trace id.
        assertEquals(2, withTrace);
        // a track end matched by module takes its begin's traceId, and that begin is used up
        JSONObject trackEnd = sdk.row("evtId", "other");
        assertEquals("end", trackEnd.getString("tag"));
        assertEquals(sdk.row("modId", "scan").getString("traceId"), trackEnd.getString("traceId"));
        // A second end for "scan" has no begin left; after 300 ms the count must still be six.
        EDUAPMLogStatistics.onEventTrackEnd(new EDUApmLogEvent("scan", "other"));
        Thread.sleep(300);
        assertEquals(6, sdk.rows().size());
    }

    @Test
    public void exceptionAndRuntimeLogRows() throws Exception {
        // This is called before init, and the test then needs four rows in all after init.
        EDULogStatistics.postException(new IllegalStateException("early"));
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        // The trailing arguments come back in extData: the tag as apmTag and the level 3 as
        // apmLogLevel.
        EDULogStatistics.postException(new IllegalStateException("bad: input"), "input", "check", 3);
        EDULogStatistics.postRuntimeLog("runtime text", "http://files.example.invalid/a.zip", "biz1",
                Collections.singletonMap("k", "v"));
        // SDK logging is on only around this call, so the SDK's own stack trace becomes a row
        // containing "inside the sdk".
        EDULog.setEnableLog(true);
        EDULog.printStackTrace(new IllegalArgumentException("inside the sdk"));
        EDULog.setEnableLog(false);

        CoreTestSupport.await(() -> sdk.rows().size() == 4);
        assertTrue(sdk.rows().toString().contains("inside the sdk"));
        JSONObject error = sdk.row("type", "error");
        // Each colon in "java.lang.IllegalStateException: bad: input" became a space, so ": "
        // turned into two spaces.
        assertEquals("java.lang.IllegalStateException  bad  input", error.getString("emsg"));
        assertEquals("custom", error.getString("etag"));
        assertEquals("input", error.getJSONObject("extData").getString("apmTag"));
        assertEquals(3, error.getJSONObject("extData").getInt("apmLogLevel"));
        // The runtime log arrives as a backFlow row whose data holds the text, bizId, sourceType
        // "runtime" and the extra map.
        JSONObject data = sdk.row("logType", "backFlow").getJSONObject("data");
        assertEquals("runtime text", data.getString("logText"));
        assertEquals("biz1", data.getString("bizId"));
        assertEquals("runtime", data.getString("sourceType"));
        assertEquals("v", data.getJSONObject("extData").getString("k"));
    }

    /** Answers of uploadFileAndSendLog, in the order they came. */
    private static class Out implements IEDUOut<String> {
        /**
         * Each error adds its code and a space, and each success adds "ok:" with the URL, so the
         * string records answers in order.
         */
        final StringBuilder answers = new StringBuilder();

        @Override
        public void onSuccess(String url) {
            answers.append("ok:").append(url).append(' ');
        }

        @Override
        public void onError(int code, String msg) {
            answers.append(code).append(' ');
        }
    }

    @Test
    public void uploadFileAndSendLogCodesAndSuccess() throws Exception {
        File file = new File(context.getFilesDir(), "trace.log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("trace lines".getBytes());
        }
        Out out = new Out();
        // Before init this fails, giving the first code, -1, in the expected string below.
        EDULogStatistics.uploadFileAndSendLog(file.getPath(), out);
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        // A directory path gives -2.
        EDULogStatistics.uploadFileAndSendLog(context.getFilesDir().getPath(), out);
        File big = new File(context.getFilesDir(), "big.log");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // This file is one byte over 50 MiB and gives -4.
            raf.setLength(50 * 1024 * 1024 + 1);
        }
        EDULogStatistics.uploadFileAndSendLog(big.getPath(), out);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the successful upload.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer is -3.
        EDULogStatistics.uploadFileAndSendLog(file.getPath(), out);
        assertEquals("-1 -2 -4 -3 ", out.answers.toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Upload level 1 and bizId "biz2" show up in the row's logText and bizId.
        EDULogStatistics.uploadFileAndSendLog(file.getPath(), 1, "biz2", null, out);
        CoreTestSupport.await(() -> sdk.row("logType", "backFlow") != null);
        JSONObject data = sdk.row("logType", "backFlow").getJSONObject("data");
        String url = data.getString("logUrl");
        // The success callback gets the same URL as the row's logUrl.
        assertTrue(out.answers.toString().endsWith("ok:" + url + " "));
        assertEquals("filePath:" + file.getPath() + ",uploadLevel:1", data.getString("logText"));
        assertEquals("biz2", data.getString("bizId"));
        // Fetching that URL from the local server returns the file's bytes.
        assertEquals("trace lines", new String(new java.net.URL(url).openStream().readAllBytes()));
    }

    @Test
    public void logPrinterWritesItsFileAndUploadsIt() throws Exception {
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        File dir = new File(context.getFilesDir(), "printer");
        PrinterConfig config = new PrinterConfig().setBizId("printerBiz").setLogPath(dir.getPath())
                .setLogFileNamePrefix("app").setSingleFileReportSize(1);
        // A line written with i() shows up in the uploaded file with "[I]" and its tag in
        // brackets.
        IEDULogPrinter printer = EDULogStatistics.initLogPrinter(context, config);
        printer.i("TAG", "hello printer");

        // a scan that was running while the line was written may have missed the file: ask again
        CoreTestSupport.await(() -> {
            printer.triggerUpload();
            return sdk.row("logType", "backFlow") != null;
        });
        JSONObject data = sdk.row("logType", "backFlow").getJSONObject("data");
        assertEquals("printerBiz", data.getString("bizId"));
        JSONObject text = new JSONObject(data.getString("logText"));
        assertEquals("appPrintLog", text.getString("tag"));
        String uploaded = new String(new java.net.URL(data.getString("logUrl")).openStream().readAllBytes());
        assertTrue(uploaded, uploaded.contains("[I]") && uploaded.contains("[TAG]") && uploaded.contains(" hello printer\n"));
        // The printer's directory empties once its file has been uploaded.
        CoreTestSupport.await(() -> dir.list().length == 0);
    }

    @Test
    public void configAndStorageChecks() throws Exception {
        // a config without a channel is refused, and nothing gated on init runs
        EDULogConfig noChannel = sdk.config(EDULogConfig.MOD_NONE).setChannel(null);
        EDULogStatistics.init(context, noChannel);
        assertFalse(EDULogConfigManager.getInstance().isInit());
        // With init refused, no remote service is returned.
        assertEquals(null, EDULogStatistics.getRemoteService());

        EDULogConfig config = sdk.config(EDULogConfig.MOD_NONE);
        Map<String, String> strategy = new HashMap<>(config.getStrategyConfig());
        // Levels can be keyed by "module.event" or by module alone. pay/submit matches the exact
        // key and gives 1; pay/refund falls back to "pay" and gives 3; scan/page matches neither
        // and gets the default of 2.
        strategy.put("level", "{\"pay.submit\":\"1\",\"pay\":\"3\"}");
        config.setStrategyConfig(strategy);
        EDULogStatistics.init(context, config);
        assertTrue(EDULogConfigManager.getInstance().isInit());
        assertEquals(1, LogContentPackHelper.getRemoteConfigLevel(new EDUApmLogEvent("pay", "submit"), 2));
        assertEquals(3, LogContentPackHelper.getRemoteConfigLevel(new EDUApmLogEvent("pay", "refund"), 2));
        assertEquals(2, LogContentPackHelper.getRemoteConfigLevel(new EDUApmLogEvent("scan", "page"), 2));

        EDULogStatistics.setSchoolId(" school1 ");
        // The school id is trimmed like the user id.
        assertEquals("school1", EDULogCommonData.getInstance().getSchoolId());
        assertTrue(EDULogStatistics.isStorageComponentExist(context));
        assertTrue(EDULogStatistics.isStorageComponentExist(context, EDULogStatistics.FLAG_CHECK_LOCAL_UPLOAD));
        // No log service is installed in this test, so the check for service upload is false while
        // the local check passes.
        assertFalse(EDULogStatistics.isStorageComponentExist(context, EDULogStatistics.FLAG_CHECK_SERVICE_UPLOAD));
        // A null context gives false instead of throwing.
        assertFalse(EDULogStatistics.isStorageComponentExist(null));
    }

    @Test
    public void userIdReachesTheLogService() throws Exception {
        // The service is installed before init, so the id set before init must reach it, and so
        // must a later change.
        CoreTestSupport.installLogService();
        EDULogStatistics.setUserId("stu-20931");
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        CoreTestSupport.await(() -> LogService.CALLS.contains("setUserId:stu-20931"));
        EDULogStatistics.setUserId("stu-20932");
        CoreTestSupport.await(() -> LogService.CALLS.contains("setUserId:stu-20932"));
    }

    @Test
    public void chargingSceneRowCarriesTheUserId() throws Exception {
        EDULogConfig config = sdk.config(EDULogConfig.MOD_SCENE);
        Map<String, String> strategy = new HashMap<>(config.getStrategyConfig());
        // These keys turn on all-collect and scene logging and define one scene, "charging", that
        // collects the memory service.
        strategy.put("allCollect.allSwitch", "1");
        strategy.put("allCollect.scene.logSwitch", "1");
        strategy.put("allCollect.scene.sceneList", "[{\"sceneId\":\"charging\",\"sceneName\":\"charge\","
                + "\"acquisition\":\"1000\",\"serviceList\":[{\"serviceId\":\"memory\"}],\"sceneExpireTime\":\"-1\"}]");
        config.setStrategyConfig(strategy);
        EDULogStatistics.init(context, config);
        EDULogStatistics.setUserId("stu-20931");
        // A sticky battery broadcast with charging status should make the SDK log a scene row
        // carrying the user id set after init.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        CoreTestSupport.await(() -> sdk.row("logType", "scene") != null);
        assertEquals("stu-20931", sdk.row("logType", "scene").getString("uId"));
    }

    @Test
    public void rowsKeptOfflineGoUpWhenTheNetworkReturns() throws Exception {
        EDULogStatistics.init(context, sdk.config(EDULogConfig.MOD_NONE));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the network and pinging an unresolvable host make the upload fail; the
        // broadcast tells the SDK that connectivity changed.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkUtils.setPingHost("no-such-host.invalid");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        EDUAPMLogStatistics.onEvent(new EDUApmLogEvent("pay", "offline"));
        // rows() includes storage, so this finds the row while it is still held locally.
        CoreTestSupport.await(() -> sdk.row("evtId", "offline") != null);
        for (int i = 0; i < 20; i++) { // let the failed upload attempt end
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only the server's list is checked, so the row must not have been uploaded.
        assertFalse(sdk.server.receivedRows().toString().contains("offline"));

        shadowOf(cm).setActiveNetworkInfo(network);
        NetworkUtils.setPingHost("127.0.0.1");
        // With the network and ping host restored, this broadcast should let the stored row go up.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CoreTestSupport.await(() -> sdk.server.receivedRows().toString().contains("offline"));
    }
}
