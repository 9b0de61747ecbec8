/*
 * Runs the Java crash, native crash and ANR collectors the way the core wires them. Each is
 * initialised with the application and given a callback that pushes each row into the rows queue.
 * Then come the optional user id and app callbacks, and a config map whose allCollect.allSwitch
 * turns collection on or off. setUp initialises APMCore and points the upload master at a local
 * UploadEndpoints server, so crash files are uploaded and their URL lands in the row. Each test
 * checks one row's content, then that switching off leaves neither a crash file nor a row.
 */
package com.iflytek.edu.apm.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.crash.anr.EDULogAnrCollector;
import com.iflytek.edu.apm.crash.commen.kcrash.KCrash;
import com.iflytek.edu.apm.crash.javacrash.EDULogJavaCrashCollector;
import com.iflytek.edu.apm.crash.nativecrash.EDULogNativeCrashCollector;
import com.iflytek.edu.stub.server.UploadEndpoints;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Crash, native crash and ANR collectors as the core joins them: callback, user id, config; the
 * crash files go to the upload stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashCollectorsTest {
    /**
     * Filled from collector threads and drained by the test with timed polls.
     */
    private final LinkedBlockingQueue<JSONObject> rows = new LinkedBlockingQueue<>();
    private UploadEndpoints server;
    /**
     * Captured when the instance is created and restored in tearDown, because the ANR test
     * overwrites Build.BRAND.
     */
    private final String brand = Build.BRAND;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        APMCore.init(context);
        server = UploadEndpoints.start();
        server.provider = "aliyun";
        EDUUploadParams params = new EDUUploadParams();
        // The upload master fetches its config from the local server.
        params.setConfigUrl(server.baseUrl() + "/upload/config");
        EDUUploadMaster.getInstance().init(params);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        server.stop();
    }

    private static Map<String, Object> config(boolean on) {
        Map<String, Object> map = new HashMap<>();
        // The switch is passed as the string "1" or "0", not as a boolean.
        map.put("allCollect.allSwitch", on ? "1" : "0");
        return map;
    }

    private JSONObject awaitRow(String type) throws Exception {
        // Waits up to 60 seconds for the next row; a timeout fails with "no row".
        JSONObject row = rows.poll(60, TimeUnit.SECONDS);
        assertNotNull("no row", row);
        assertEquals(type, row.getString("LOG_TYPE"));
        return row;
    }

    private static int crashFiles(String suffix) {
        // listFiles gives null when the folder is missing, which counts as zero files.
        File[] files = new File(KCrash.getLogDir()).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? 0 : files.length;
    }

    private static void crashOnThread(String name, RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw e;
        }, name);
        thread.start();
        // join returns only after the thread died, so the uncaught-exception handlers have already
        // run.
        thread.join();
    }

    @Test
    public void uncaughtExceptionBecomesOneJavaCrashRow() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the collector's init, so the collector finds it as the previous handler
        // and must still pass the throwable on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        EDULogJavaCrashCollector collector = new EDULogJavaCrashCollector();
        try {
            collector.init(RuntimeEnvironment.getApplication());
            collector.registerCollectionCallback((type, json) -> rows.add(json));
            collector.setUserId("user-7");
            // The string this returns is expected back in the row's uci field.
            collector.setIEDUCrashCallback(() -> "page=reading");
            collector.setConfig(config(true));

            IllegalStateException boom = new IllegalStateException("boom in worker");
            crashOnThread("crash-worker", boom);
            assertSame("the previous handler still gets the throwable", boom, handedOn.get());

            JSONObject row = awaitRow("error");
            assertTrue(row.getBoolean("LOG_IS_CRASH"));
            JSONObject content = new JSONObject(row.getString("LOG_CONTENT"));
            assertEquals("java", content.getString("etag"));
            assertTrue(content.getString("emsg"), content.getString("emsg").contains("IllegalStateException  boom in worker"));
            assertTrue(content.getString("est"), content.getString("est").contains("CrashCollectorsTest"));
            // The test field starts with the crashing thread's name and a comma.
            assertTrue(content.getString("test"), content.getString("test").startsWith("crash-worker,"));
            assertEquals("page=reading", content.getString("uci"));
            assertEquals("user-7", content.getString("uId"));
            assertTrue(content.getJSONObject("equlog").has("FRONTS"));
            // A file URL under the server's base shows the crash file went to the local upload
            // server.
            assertTrue(content.getString("file").startsWith(server.baseUrl()));

            // the file went to the upload store: another scan finds nothing to report
            assertEquals(0, crashFiles(".java.kcrash"));
            // A rescan after the upload must not produce a second row within 3 seconds.
            collector.uploadOfflineCacheData();
            assertNull("reported twice", rows.poll(3, TimeUnit.SECONDS));

            collector.setConfig(config(false));
            // With the switch off, a new crash must leave no file and no row.
            crashOnThread("after-stop", new IllegalStateException("not captured"));
            assertEquals(0, crashFiles(".java.kcrash"));
            assertNull(rows.poll(2, TimeUnit.SECONDS));
        } finally {
            // Restores the original default handler so later tests aren't routed through this one.
            collector.unInit();
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void testNativeCrashBecomesNativeCrashRow() throws Exception {
        EDULogNativeCrashCollector collector = new EDULogNativeCrashCollector();
        try {
            collector.init(RuntimeEnvironment.getApplication());
            collector.registerCollectionCallback((type, json) -> rows.add(json));
            collector.setConfig(config(true));

            KCrash.testNativeCrash(true);
            JSONObject content = new JSONObject(awaitRow("error").getString("LOG_CONTENT"));
            // The est trace is expected to name the thread KCrash-test, signal 6 (SIGABRT) and the
            // native handler.
            assertEquals("native", content.getString("etag"));
            String est = content.getString("est");
            assertTrue(est, est.contains("Thread Name: KCrash-test"));
            assertTrue(est, est.contains("signal: 6 (SIGABRT)"));
            assertTrue(est, est.contains("NativeHandler (crash)"));
            assertTrue(content.getString("file").startsWith(server.baseUrl()));

            collector.setConfig(config(false));
            // With the switch off, the same trigger must leave no .native.kcrash file and no row.
            KCrash.testNativeCrash(false);
            assertEquals(0, crashFiles(".native.kcrash"));
            assertNull(rows.poll(2, TimeUnit.SECONDS));
        } finally {
            collector.unInit();
        }
    }

    @Test
    public void blockedMainThreadBecomesAnrRowAndStopEndsWatching() throws Exception {
        // Robolectric runs the test on the main looper's thread, so sleeping here blocks the main
        // thread.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        // on these ROMs the collector turns the system process-state check off
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        AtomicInteger appCalls = new AtomicInteger();
        EDULogAnrCollector collector = new EDULogAnrCollector();
        try {
            collector.init(RuntimeEnvironment.getApplication());
            collector.registerCollectionCallback((type, json) -> rows.add(json));
            collector.setIEDUAnrCallback(appCalls::incrementAndGet);
            collector.setConfig(config(true));

            // Blocks for 7 seconds, long enough for the collector to report.
            blockMainThread(7000);
            JSONObject row = awaitRow("error");
            assertFalse(row.getBoolean("LOG_IS_CRASH"));
            JSONObject content = new JSONObject(row.getString("LOG_CONTENT"));
            assertEquals("ANR", content.getString("etp"));
            String est = content.getString("est");
            assertTrue(est, est.contains("CrashCollectorsTest.deep"));
            // The trace is cut to exactly 50 lines even though deep adds 60 frames.
            assertEquals("at most 50 frames", 50, est.split("\n").length);
            // The app's ANR callback runs once for the one ANR.
            assertEquals(1, appCalls.get());

            collector.setConfig(config(false));
            blockMainThread(7000);
            assertEquals(0, crashFiles(".anr.kcrash"));
            // With the switch off, a second 7-second block leaves no file and no row.
            assertNull(rows.poll(1, TimeUnit.SECONDS));
        } finally {
            collector.unInit();
        }
    }

    /** Blocks this (main) thread behind a deep stack, so the ANR trace has more than 50 frames. */
    private static void blockMainThread(long ms) throws InterruptedException {
        deep(60, ms);
    }

    /**
     * Recurses depth times, one frame each, then sleeps in the innermost frame.
     */
    private static void deep(int depth, long ms) throws InterruptedException {
        if (depth == 0) {
            Thread.sleep(ms);
        } else {
            deep(depth - 1, ms);
        }
    }
}
