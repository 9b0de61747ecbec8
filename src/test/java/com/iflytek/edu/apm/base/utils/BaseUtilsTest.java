/*
 * Exercises static helpers of the base module under Robolectric: the EDULog switch, listener and
 * exception forwarding, process-name checks, JSON flattening and conversion, folder zipping,
 * AES-encrypted line files, the network-change receiver singleton and named single-thread task
 * queues. The logging switch, listener and exception uploader are process-wide, so tearDown resets
 * all three after every test. Otherwise each test stands alone on the Robolectric application
 * context or a temporary folder.
 */
package com.iflytek.edu.apm.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.edu.apm.base.exception.UploadManagerProxy;
import com.iflytek.edu.apm.base.network.encrypt.EDULogAESUtil;
import com.iflytek.edu.thread.EDUThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * SDK logging, process checks, JSON and file helpers, named task threads.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    /**
     * A fresh folder per test, deleted afterwards, so file tests never see each other's output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resets process-wide state so a test that enabled logging or set hooks doesn't leak into
        // the next test.
        EDULog.setEnableLog(false);
        EDULog.setListener(null);
        UploadManagerProxy.getInstance().setExceptionUploader(null);
    }

    @Test
    public void sdkLogReachesListenerOnlyWhenEnabledAndPostsExceptions() {
        List<String> lines = new ArrayList<>();
        List<Throwable> posted = new ArrayList<>();
        // Formats each call as level/tag/message, so the assertions can compare plain strings.
        EDULog.setListener((tag, msg, t, level) -> lines.add(level + "/" + tag + "/" + msg));
        UploadManagerProxy.getInstance().setExceptionUploader((t, level) -> {
            posted.add(t);
            // Logs another exception from inside the uploader to check that forwarding doesn't
            // recurse.
            EDULog.printStackTrace(new IllegalStateException("while posting"));
        });

        // Logged while disabled; the first recorded line is the warning, so this produced nothing.
        EDULog.d("Net", "off");
        EDULog.setEnableLog(true);
        EDULog.w("Net", "on");
        RuntimeException error = new RuntimeException("boom");
        EDULog.printStackTrace(error);

        // The tag gains the "EDU.LogStas." prefix and the level is the letter w.
        assertEquals("w/EDU.LogStas.Net/on", lines.get(0));
        // printStackTrace logs at level e under the tag "EDU.LogStas.Exception." with an empty
        // message.
        assertEquals("e/EDU.LogStas.Exception./", lines.get(1));
        // One post: the exception logged while posting is not posted again.
        assertEquals(1, posted.size());
        assertSame(error, posted.get(0));
    }

    @Test
    public void processChecks() {
        Context context = RuntimeEnvironment.getApplication();
        // The Robolectric application's process name is expected to equal this package name.
        assertEquals("com.iflytek.wordcard", EDUProcessUtil.getCurrentProcessName(context));
        assertTrue(EDUProcessUtil.isMainProcess(context));
        assertFalse(EDUProcessUtil.isServiceProcess(context));
        // A null context gives false instead of an exception.
        assertFalse(EDUProcessUtil.isMainProcess(null));
    }

    @Test
    public void jsonHelpersFlattenAndConvert() {
        // Keys under "data" are flattened without a prefix, and other top-level objects keep their
        // key as a dot-joined prefix.
        Map<String, Object> map = EDUJsonUtil.convertJsonToNoNestedMap("{\"data\":{\"a\":{\"b\":1},\"c\":\"x\"},"
                + "\"allCollect\":{\"allSwitch\":true,\"deviceInfo\":{},\"devStatus\":{\"on\":2}},\"v\":3}");
        assertEquals(1, map.get("a.b"));
        assertEquals("x", map.get("c"));
        assertEquals(true, map.get("allCollect.allSwitch"));
        // devStatus is a sibling of deviceInfo in the input, yet it is expected under the
        // allCollect.deviceInfo. prefix.
        assertEquals(2, map.get("allCollect.deviceInfo.devStatus.on"));
        // A top-level primitive keeps its bare key, and numbers stay Integer, so they compare
        // equal to int literals.
        assertEquals(3, map.get("v"));

        HashSet<?> set = EDUJsonUtil.jsonStringToObject("[\"p\",\"q\"]", HashSet.class);
        assertEquals(2, set.size());
        List<Item> items = EDUJsonUtil.jsonToList("[{\"name\":\"n1\"}]", Item.class);
        assertEquals("n1", items.get(0).name);
        // Malformed JSON gives null instead of throwing.
        assertNull(EDUJsonUtil.json2Bean("not json", Item.class));
    }

    /**
     * A target bean filled by field name.
     */
    static class Item {
        String name;
    }

    @Test
    public void fileHelpers() throws Exception {
        String dir = new File(tmp.getRoot(), "logs").getAbsolutePath();
        assertTrue(EDULogFileUtils.createFolder(dir));
        assertTrue(EDULogFileUtils.createFile(dir, "a.txt"));
        String file = dir + "/a.txt";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes());
        }
        // The .mmap3 file is a sibling that the archive check below expects to be left out.
        new File(dir, "cache.mmap3").createNewFile();

        String zip = tmp.getRoot() + "/zips/1.zip";
        // The zips folder doesn't exist yet, and the archive is expected to hold only a.txt.
        FileUtil.compressFolder(dir, zip);
        Set<String> names = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        assertEquals(java.util.Collections.singleton("a.txt"), names);

        assertTrue(EDULogFileUtils.deleteFile(file));
        assertFalse(EDULogFileUtils.isFileExist(file));
    }

    @Test
    public void zipAndEncryptedListFiles() throws Exception {
        File dir = tmp.newFolder("src");
        Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
        String zip = tmp.getRoot() + "/out/logs.zip";
        // The out folder doesn't exist yet, and zip returns true once the archive is written.
        assertTrue(new ZipHelper().zip(dir.getAbsolutePath(), zip));
        // A file that can't be read: no archive, and false.
        Files.createSymbolicLink(new File(dir, "b.txt").toPath(), new File(dir, "gone.txt").toPath());
        assertFalse(new ZipHelper().zip(dir.getAbsolutePath(), zip));
        // The archive the earlier successful call wrote at the same path is gone too.
        assertFalse(new File(zip).exists());

        // An empty line between others is kept in the encrypted file.
        File out = new File(tmp.getRoot(), "lines.ifly");
        // The key is a hex string, and hex2byte turns it into the raw bytes that decrypt takes.
        String key = EDULogAESUtil.generateKeyString();
        EDULogAESUtil.encryptListFile(Arrays.asList("first\n", "", "last\n"), key, out);
        byte[] plain = EDULogAESUtil.decrypt(Files.readAllBytes(out.toPath()), EDULogAESUtil.hex2byte(key));
        // The empty entry adds no characters, so the decrypted text is just the two lines joined.
        assertEquals("first\nlast\n", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void networkReceiverNeedsOnlyTheReadPermission() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Grants only ACCESS_NETWORK_STATE, so the receiver must work with nothing more.
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        List<String> fired = new ArrayList<>();
        NetworkChangeReceiver.OnNetworkChangeCallback callback = () -> fired.add("on");
        NetworkChangeReceiver receiver = NetworkChangeReceiver.getInstance();
        receiver.addNetworkChangeCallback(callback);
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network: the callback is not fired.
        receiver.onReceive(context, change);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected WiFi network fires the callback once.
        receiver.onReceive(context, change);
        // The receiver is a singleton that outlives the test, so the callback is removed.
        receiver.removeNetworkChangeCallback(callback);
        assertEquals(Arrays.asList("on"), fired);
    }

    @Test
    public void sameNamedTasksRunInOrderOnOneThread() throws Exception {
        // Tasks add from a worker thread while the test thread reads, hence a concurrent list.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            final int n = i;
            EDUThreadManager.getInstance().getSingleThreadRun("orderTest", () -> {
                seen.add(n + "@" + Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 50; i++) {
            // Every task is expected on the one thread "orderTest-1", in the order it was
            // submitted.
            assertEquals(i + "@orderTest-1", seen.get(i));
        }
    }
}
