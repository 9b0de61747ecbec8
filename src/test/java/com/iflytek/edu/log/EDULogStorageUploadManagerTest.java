/*
 * Runs the storage/upload manager end to end under Robolectric. setUp clears the SDK singletons by
 * reflection, starts a LogServerStub that holds a fresh RSA private key, and builds the manager
 * the way EDUUploadHelper creates it. Each test pushes a strategy map with dispatchStrategy and
 * adds rows with addLogItem. It then polls with await until the server has the expected rows and
 * the local table or offline directory is empty. The public key in the map decides the outcome:
 * the matching half of the pair gets rows accepted, while a key from another pair gets the batch
 * rejected and the rows kept. With upload.allSwitch "0", rows go to an encrypted offline file,
 * which is uploaded later under its own path.
 */
package com.iflytek.edu.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.iflytek.edu.log.bizbase.pack.BasePacker;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;
import com.iflytek.edu.statistics.log.config.component.EDUUploadHelper;
import com.iflytek.edu.stub.server.LogServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows handed to the storage/upload component end up on the log server stand-in, decrypted there.
 */
@RunWith(RobolectricTestRunner.class)
public class EDULogStorageUploadManagerTest {

    /**
     * Fixed user id and empty global ext, so addRows builds rows the same way on every run.
     */
    private final BasePacker packer = new BasePacker() {
        @Override
        protected String getUserId() {
            return "u1";
        }

        @Override
        protected Map<String, Object> getGlobalExt() {
            return new HashMap<>();
        }
    };

    private Context context;
    private KeyPair keyPair;
    private LogServerStub server;
    private EDUUploadHelper helper;
    private EDULogStorageUploadManager manager;

    /**
     * The reset runs before APMCore.init and before the helper creates the manager, so the
     * instances built afterwards see this test's application.
     */
    @Before
    public void setUp() throws Exception {
        // The singletons hold the previous test's context and database
        for (String name : new String[]{"storage.EDULogStorageManager", "storage.dao.imp.EDULogSQLImpDao",
                "upload.EDULogUploadManager", "upload.helper.EDULogUploadHelper", "offlinelog.OfflineLogManager",
                "offlinelog.sql.FileDbDao", "offlinelog.sql.DbHelper"}) {
            // Each short name is resolved under the com.iflytek.edu.log prefix; a missing class or
            // INSTANCE field throws here and fails setup.
            Field field = Class.forName("com.iflytek.edu.log." + name).getDeclaredField("INSTANCE");
            field.setAccessible(true);
            // The null target is allowed because INSTANCE is static.
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        APMCore.init(context);
        NetworkUtils.setPingHost("127.0.0.1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Only the private half goes to the server; config() Base64-encodes the public half into
        // APM_PUBLIC_KEY.
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = new LogServerStub(keyPair.getPrivate()).start();
        // Created, initialised and configured the way the SDK core does it
        helper = new EDUUploadHelper();
        manager = (EDULogStorageUploadManager) helper.createUploadInstance(false);
        // Initialisation must succeed before any dispatchStrategy call in the tests.
        assertTrue(helper.initUpload(manager));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the strategy map that dispatchStrategy takes; allSwitch "1" lets rows upload and "0"
     * sends them to the offline file, as the third test shows. NO_WRAP keeps the encoded key on
     * one line.
     */
    private Map<String, Object> config(String allSwitch, PublicKey publicKey) {
        Map<String, Object> map = new HashMap<>();
        map.put("upload.allSwitch", allSwitch);
        map.put("addr.apmHost", server.url());
        map.put("APM_APP_ID", "app1");
        map.put("APM_APP_SECRET", "secret1");
        map.put("APM_PUBLIC_KEY", Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
        return map;
    }

    private List<String> addRows(String... contents) {
        for (String content : contents) {
            // Every row is type custom at level 2.
            manager.addLogItem("custom", packer.packForStorage(content, "custom", 2));
        }
        // Returned in the order added, so tests can compare it directly with the order the server
        // received.
        return Arrays.asList(contents);
    }

    private List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        // Reads only EDULOGAPM rows; the first test checks EDULOGSTAS rows separately.
        for (EDULogSQLBean bean : EDULogSQLImpDao.getInstance(context).queryAllDataByType("EDULOGAPM")) {
            rows.add(bean.getLogContent());
        }
        return rows;
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the main looper each round
     * so work posted there runs; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void addedRowsAreUploadedDecryptedAndDeleted() throws Exception {
        Map<String, Object> config = config("1", keyPair.getPublic());
        config.put("addr.bigDataHost", server.url());
        config.put("BIGDATA_APP_ID", "app2");
        config.put("BIGDATA_APP_SECRET", "secret2");
        config.put("BIGDATA_PUBLIC_KEY", config.get("APM_PUBLIC_KEY"));
        // Both hosts point at the same server, so the rows are told apart by appId: app1 for APM,
        // app2 for big data.
        helper.dispatchStrategy(true, manager, config);
        List<String> rows = addRows(new JSONObject().put("event", "a").toString(), "{\"event\":\"b\"}");
        // A hand-built EDULOGSTAS row, which must arrive under app2 rather than app1.
        manager.addLogItem("page", new JSONObject().put("PKG_NAME", "p").put("LOG_CONTENT", "{\"page\":1}")
                .put("LOG_LEVEL", 1).put("LOG_TYPE", "page").put("LOG_SOURCE", "EDULOGSTAS"));

        // Three rows: the two custom rows plus the page row.
        await(() -> server.receivedRows().size() == 3);
        Map<String, List<String>> byApp = new HashMap<>();
        for (LogServerStub.Received received : server.received()) {
            assertEquals("/log/upload", received.path);
            byApp.computeIfAbsent(received.appId, k -> new ArrayList<>()).addAll(received.logContent);
        }
        assertEquals(rows, byApp.get("app1"));
        assertEquals(Arrays.asList("{\"page\":1}"), byApp.get("app2"));
        // Uploaded rows of both sources must be deleted from the table.
        await(() -> storedRows().isEmpty() && EDULogSQLImpDao.getInstance(context).queryAllDataByType("EDULOGSTAS").isEmpty());
    }

    @Test
    public void serverFailureKeepsRowsForTheNextTry() throws Exception {
        // A pair of the generator's default size whose public key does not match the server's
        // private key, so the server rejects the upload.
        KeyPair otherPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        helper.dispatchStrategy(true, manager, config("1", otherPair.getPublic()));
        List<String> rows = addRows("{\"event\":\"kept\"}");

        // Exactly one rejection, after which the row must still be stored.
        await(() -> server.rejected() == 1);
        assertEquals(rows, storedRows());

        helper.dispatchStrategy(true, manager, config("1", keyPair.getPublic()));
        // uploadHistoryLogs is called on every poll, so the retry repeats until the server holds
        // the row.
        await(() -> {
            manager.uploadHistoryLogs();
            return server.receivedRows().equals(rows);
        });
        await(() -> storedRows().isEmpty());
    }

    @Test
    public void rowsGoToAnOfflineFileWhenUploadIsOffAndAreUploadedLater() throws Exception {
        helper.dispatchStrategy(true, manager, config("0", keyPair.getPublic()));
        List<String> rows = addRows("{\"event\":\"offline\"}");
        File encryptDir = new File(context.getFilesDir(), "statistics/collector/apm/encrypt");

        // The row leaves the table and exactly one encrypted file appears, while nothing reaches
        // the server.
        await(() -> storedRows().isEmpty() && encryptDir.list() != null && encryptDir.list().length == 1);
        assertTrue(server.received().isEmpty());

        // With OFFLINE_UPLOAD_ENABLE false, turning upload back on must not send the offline file;
        // the one-second sleep gives it time to do so wrongly.
        manager.setLogBoolProp("OFFLINE_UPLOAD_ENABLE", false);
        helper.dispatchStrategy(true, manager, config("1", keyPair.getPublic()));
        Thread.sleep(1000);
        assertTrue(server.received().isEmpty());

        manager.setLogBoolProp("OFFLINE_UPLOAD_ENABLE", true);
        manager.uploadHistoryLogs();
        await(() -> server.receivedRows().equals(rows));
        // Offline files use a different path from live rows.
        assertEquals("/log/offline/upload", server.received().get(0).path);
        // The file is removed once its content is on the server.
        await(() -> encryptDir.list().length == 0);
    }
}
