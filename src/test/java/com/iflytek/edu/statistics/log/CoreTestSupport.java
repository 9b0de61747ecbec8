/*
 * Gives each test a new SDK wired to local test servers. The constructor clears the SDK's static
 * singletons by reflection, initialises the APM core, aims network pings at loopback and starts
 * the servers, whose log server and public key it exposes. config builds an app config that points
 * at those servers. rows and row read what the server received together with what storage still
 * holds, and await polls a condition while draining the main looper. close uninitialises the SDK
 * if needed and stops the servers, so each instance should end with a close call.
 */
package com.iflytek.edu.statistics.log;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.iflytek.edu.apm.hd.service.LogService;
import com.iflytek.edu.apm.hd.service.LogServiceProvider;
import com.iflytek.edu.example.StandInServers;
import com.iflytek.edu.statistics.log.common.EDULogConfig;
import com.iflytek.edu.stub.server.LogServerStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A fresh SDK (singletons cleared) with the log server and upload stand-ins on one local server.
 */
public class CoreTestSupport {

    private final StandInServers servers;
    public final LogServerStub server;
    public final String publicKey;

    public CoreTestSupport() throws Exception {
        // Each listed class holds a static INSTANCE; nulling it keeps state from an earlier test
        // out of this one. Class.forName or getDeclaredField throw if a name is wrong, failing the
        // setup.
        for (String name : new String[]{"log.storage.EDULogStorageManager", "log.storage.dao.imp.EDULogSQLImpDao",
                "log.upload.EDULogUploadManager", "log.upload.helper.EDULogUploadHelper", "log.offlinelog.OfflineLogManager",
                "log.offlinelog.sql.FileDbDao", "log.offlinelog.sql.DbHelper", "statistics.log.config.EDULogConfigManager",
                "statistics.log.apm.track.EDUApmTrackCollector", "statistics.log.apm.track.EDUApmTrackConfigManager"}) {
            Field field = Class.forName("com.iflytek.edu." + name).getDeclaredField("INSTANCE");
            field.setAccessible(true);
            // The target object is null because INSTANCE is a static field.
            field.set(null, null);
        }
        APMCore.init(RuntimeEnvironment.getApplication());
        // Pings go to loopback by default; the offline test switches to an unresolvable host and
        // back.
        NetworkUtils.setPingHost("127.0.0.1");
        servers = new StandInServers();
        server = servers.logServer;
        publicKey = servers.publicKey;
    }

    /** An app's config: APM credentials, the stand-in's hosts in the strategy, only the given modules. */
    public EDULogConfig config(int modules) {
        // Tests later look rows up by this appId and compare against it.
        EDULogConfig config = new EDULogConfig().setAppId("app1").setApmAppSecret("secret1")
                .setApmPublicKey(publicKey).setChannel("test").setStage("RELEASE");
        Map<String, String> strategy = new HashMap<>();
        // Tests that need more strategy keys copy this map, add to it and set it again, so these
        // two server addresses are kept.
        strategy.put("addr.apmHost", server.url());
        strategy.put("addr.uploadConfigUrl", servers.uploadConfigUrl());
        config.setStrategyConfig(strategy);
        config.setEnableModuleFlag(modules);
        return config;
    }

    /**
     * Rows the server received, then those still stored (not uploaded yet), as JSON.
     */
    public List<JSONObject> rows() {
        // Received rows come first, in order, and the set keeps a row only once when the same text
        // is both received and still stored.
        Set<String> contents = new LinkedHashSet<>(server.receivedRows());
        contents.addAll(servers.storedRows());
        List<JSONObject> rows = new ArrayList<>();
        for (String row : contents) {
            try {
                rows.add(new JSONObject(row));
            } catch (Exception e) {
                // A row that is not valid JSON fails the test with its text as the message.
                throw new AssertionError(row, e);
            }
        }
        return rows;
    }

    /** The first received row whose key holds the value, or null. */
    public JSONObject row(String key, String value) {
        // rows() reads the server and storage again on every call, so stored rows can match too. A
        // missing key gives "" from optString, and value must not be null or equals throws.
        for (JSONObject row : rows()) {
            if (value.equals(row.optString(key))) {
                return row;
            }
        }
        return null;
    }

    /** Installs the log-service app stand-in: its service for binding and its provider. */
    public static void installLogService() {
        // The action string is also used as the provider's authority further down.
        String action = "com.iflytek.edu.apm.hd.service.LogService";
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.iflytek.edu.apm.hd.service";
        info.serviceInfo.name = LogService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        // Binding to this component returns the binder of a new LogService, whose onBind gets a
        // null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new LogService().onBind(null));
        ProviderInfo provider = new ProviderInfo();
        provider.authority = action;
        Robolectric.buildContentProvider(LogServiceProvider.class).create(provider);
        // CALLS is static, so it is cleared last and tests see only calls made after this install.
        LogService.CALLS.clear();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 600 times with 50 ms sleeps, about 30 seconds. Each round runs the tasks
        // posted to the main looper, then the final assert checks the condition one more time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public void close() {
        // unInit runs only after a successful init, which covers a test whose init was refused.
        if (com.iflytek.edu.statistics.log.config.EDULogConfigManager.getInstance().isInit()) {
            EDULogStatistics.unInit();
        }
        servers.stop();
    }
}
