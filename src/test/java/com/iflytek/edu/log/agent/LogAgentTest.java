/*
 * Checks the agent manager that forwards logs over AIDL to the LogService that CoreTestSupport
 * installs. setUp installs the service, clears its recorded batches and builds a manager; tearDown
 * unInits it and clears failNext so a failure flag cannot leak into the next test. Tests add rows,
 * then use CoreTestSupport.await until LogService.BATCHES or CALLS show them, and check whether
 * the mmap cache drains or keeps a failed batch. Further tests cover the two cache helpers' record
 * handling, the core's init path using the installed service, and release of the binding when the
 * agent stops.
 */
package com.iflytek.edu.log.agent;

import static com.iflytek.edu.statistics.log.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.IEDURemoteServiceProxy;
import com.iflytek.edu.apm.base.IEDUServiceListener;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.hd.service.LogService;
import com.iflytek.edu.log.agent.cache.EDULogMMapCacheHelper;
import com.iflytek.edu.log.agent.cache.EDULogMMapCacheHelper2;
import com.iflytek.edu.log.agent.cache.EDULogMMapCacheManager;
import com.iflytek.edu.log.agent.client.LogAgent;
import com.iflytek.edu.statistics.log.CoreTestSupport;
import com.iflytek.edu.statistics.log.EDUAPMLogStatistics;
import com.iflytek.edu.statistics.log.EDULogStatistics;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.statistics.log.common.EDULogConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logs through the agent component reach the external log service (stand-in) over AIDL. */
@RunWith(RobolectricTestRunner.class)
public class LogAgentTest {
    private EDULogStorageUploadAgentManager manager;

    @Before
    public void setUp() {
        CoreTestSupport.installLogService();
        // BATCHES is static and shared across tests; clearing it keeps each test's counts and text
        // searches its own.
        LogService.BATCHES.clear();
        APMCore.init(RuntimeEnvironment.getApplication());
        manager = new EDULogStorageUploadAgentManager();
        manager.setConfig(Collections.singletonMap("INIT_FLAG", (Object) "1"));
    }

    @After
    public void tearDown() {
        manager.unInit();
        // failNext is static, so a test that ends early must not make the next test's first batch
        // fail.
        LogService.failNext = false;
    }

    private static JSONObject row(int i) throws Exception {
        // Distinct contents let tests find which rows arrived by searching the batches' text.
        return new JSONObject().put("LOG_TYPE", "apm").put("LOG_CONTENT", "event-" + i);
    }

    @Test
    public void logsReachServiceInBatchesAndCacheEmpties() throws Exception {
        for (int i = 0; i < 3; i++) {
            manager.addLogItem("apm", row(i));
        }
        // Waits only for the last row; the earlier ones may have gone in the same batch or an
        // earlier one, so they are checked in the whole text afterwards.
        await(() -> LogService.BATCHES.toString().contains("event-2"));
        String all = LogService.BATCHES.toString();
        assertTrue(all.contains("event-0") && all.contains("event-1"));
        JSONObject batch = new JSONObject(LogService.BATCHES.get(0));
        // The first recorded batch is JSON carrying code 1001.
        assertEquals(1001, batch.getInt("code"));
        // The cache counts as drained when the first batch it reads is empty.
        await(() -> EDULogMMapCacheManager.getInstance().getFistBatchData().length() == 0);
    }

    @Test
    public void failedBatchStaysCachedAndIsSentAgain() throws Exception {
        manager.addLogItem("apm", row(0));
        await(() -> LogService.BATCHES.toString().contains("event-0"));
        // Set only after the first batch has arrived, so only row 1's send fails; the wait on the
        // next line relies on the service clearing the flag when it fails a batch.
        LogService.failNext = true;
        manager.addLogItem("apm", row(1));
        await(() -> !LogService.failNext);
        // Still one batch: the failed send is not recorded.
        assertEquals(1, LogService.BATCHES.size());
        // The failed row must remain in the cache.
        await(() -> EDULogMMapCacheManager.getInstance().getFistBatchData().toString().contains("event-1"));
        // A new row triggers another send, which must carry the cached row 1 as well.
        manager.addLogItem("apm", row(2));
        await(() -> LogService.BATCHES.toString().contains("event-1"));
    }

    @Test
    public void itemsForResultAreQueuedAndAnswered() throws Exception {
        // One-element array so the anonymous callback can write the answer.
        String[] answer = new String[1];
        manager.addLogItemsForResult(new JSONArray().put(row(7)).put(row(8)), new IEDUOut<String>() {
            @Override
            public void onSuccess(String data) {
                answer[0] = data;
            }

            @Override
            public void onError(int code, String msg) {
                answer[0] = "error " + code;
            }
        });
        // The answer "2", the number of items queued, is already there when the call returns,
        // before the rows reach the service.
        assertEquals("2", answer[0]);
        await(() -> LogService.BATCHES.toString().contains("event-8"));
    }

    @Test
    public void coreUsesTheInstalledServiceForLogsAndScenes() throws Exception {
        // The manager built in setUp is released so only the core's own connection is in play.
        manager.unInit();
        CoreTestSupport sdk = new CoreTestSupport();
        try {
            EDULogStatistics.init(RuntimeEnvironment.getApplication(), sdk.config(EDULogConfig.MOD_NONE));
            EDUAPMLogStatistics.onEvent(new EDUApmLogEvent("pay", "submit"));
            await(() -> LogService.BATCHES.toString().contains("submit"));
            IEDURemoteServiceProxy remote = EDULogStatistics.getRemoteService();
            remote.startScene("exam");
            remote.stopScene("exam");
            await(() -> LogService.CALLS.contains("stopScene:exam"));
            assertTrue(LogService.CALLS.contains("startScene:exam"));
            // Nothing is stored locally, because the installed service took the logs.
            assertTrue(sdk.rows().isEmpty());
        } finally {
            sdk.close();
        }
    }

    @Test
    public void remoteServiceStartsAndStopsScenes() throws Exception {
        IEDURemoteServiceProxy remote = manager.getRemoteService();
        // The listener is registered before waiting, so the connect callback is not missed.
        boolean[] connected = watchConnection(remote);
        await(() -> connected[0]);
        remote.setUserId("u-1");
        remote.startScene("exam");
        remote.stopScene("exam");
        await(() -> LogService.CALLS.contains("stopScene:exam"));
        assertTrue(LogService.CALLS.contains("startScene:exam"));
        // CALLS entries use the form name:argument.
        assertTrue(LogService.CALLS.contains("setUserId:u-1"));
    }

    @Test
    public void cachedRecordsKeepTheirTextAndABadRecordDropsOnlyItself() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        EDULogMMapCacheHelper helper = new EDULogMMapCacheHelper();
        helper.init(new File(dir, "plan1.log").getPath());
        // A record with non-ASCII text must read back unchanged.
        helper.addLogItemToCache("{\"LOG_CONTENT\":\"批改完成\"}");
        assertEquals("批改完成", helper.readBatchData().getJSONObject(0).getString("LOG_CONTENT"));

        EDULogMMapCacheHelper2 helper2 = new EDULogMMapCacheHelper2();
        helper2.init(new File(dir, "plan2.log").getPath());
        helper2.addLogItemToCache(row(1).toString());
        // A truncated record placed between two good ones; only it is dropped, so the batch holds
        // rows 1 and 3.
        helper2.addLogItemToCache("{\"LOG_TYPE\":");
        helper2.addLogItemToCache(row(3).toString());
        JSONArray batch = helper2.readBatchData();
        assertEquals(2, batch.length());
        assertEquals("event-3", batch.getJSONObject(1).getString("LOG_CONTENT"));
    }

    @Test
    public void startedWithAnActivityContextStopReleasesTheBinding() throws Exception {
        manager.unInit();
        Application app = RuntimeEnvironment.getApplication();
        List<ServiceConnection> held = new ArrayList<>();
        // The wrapper adds each connection it binds and removes each it unbinds, so an empty list
        // at the end means every binding made through it was released.
        Context activity = new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                held.add(conn);
                return super.bindService(service, conn, flags);
            }

            @Override
            public void unbindService(ServiceConnection conn) {
                held.remove(conn);
                super.unbindService(conn);
            }
        };
        // Initialised with the application but started with the wrapper, which stands in for an
        // activity context.
        LogAgent.getInstance().init(app);
        boolean[] connected = watchConnection(LogAgent.getInstance().getRemoteService());
        LogAgent.getInstance().start(activity);
        await(() -> connected[0]);
        LogAgent.getInstance().stop();
        // stop must end in a disconnect callback.
        await(() -> !connected[0]);
        assertTrue(held.isEmpty());
    }

    /** Tracks the remote service's connection state in a one-element array. */
    private static boolean[] watchConnection(IEDURemoteServiceProxy remote) {
        // Written from the callbacks; true between connect and disconnect.
        boolean[] connected = new boolean[1];
        remote.setServiceConnectionListener(new IEDUServiceListener() {
            @Override
            public void onServiceConnected() {
                connected[0] = true;
            }

            @Override
            public void onServiceDisconnected() {
                connected[0] = false;
            }
        });
        return connected;
    }
}
