/*
 * Exercises the upload singleton end to end against a local stub server that is started once for
 * the whole class. Each upload writes seeded random bytes to the app cache and starts the upload
 * through EDUUploadMaster with a Recorder listener. It then waits for a callback, downloads the
 * reported remote path and compares the bytes. The master is initialised once with the stub's
 * config URL, so a slice size changed by one test is shared state and is put back in a finally
 * block. Failure cases check the error code that reaches onFail, and a second local HttpServer
 * feeds malformed answers straight to the iFly part and merge clients.
 */
package com.iflytek.edu.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.iflytek.edu.stub.server.UploadEndpoints;
import com.iflytek.edu.upload.bean.EDUInUploadClientParam;
import com.iflytek.edu.upload.bean.EDUiFlySliceUploadBean;
import com.iflytek.edu.upload.http.exception.EDUUploadException;
import com.iflytek.edu.upload.http.request.EDUUploadConfigRequest;
import com.iflytek.edu.upload.newer.IIterfaces.IEDUUploadListener;
import com.iflytek.edu.upload.newer.bean.EDUUploadInput;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bean.EDUUploadResult;
import com.iflytek.edu.upload.newer.bean.EDUUploadUniteResult;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;
import com.iflytek.edu.upload.newer.task.uploader.iFly.EDUiFlyOSSClient;
import com.iflytek.edu.upload.newer.task.uploader.iFly.EDUiFlyPartUpload;
import com.iflytek.edu.upload.newer.task.uploader.iFly.EDUiFlySliceUploadRequest;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyClientConfiguration;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlyOSSCredentialProvider;
import com.iflytek.edu.upload.newer.task.uploader.iFly.bean.EDUiFlySliceResult;
import com.iflytek.edu.upload.newer.task.uploader.iFly.callback.EDUiFlyPartUploadCallBack;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EDUUploadMasterTest {

    /**
     * Shared by every test; each test sets its provider field before starting an upload.
     */
    static UploadEndpoints server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = UploadEndpoints.start();
        EDUUploadParams params = new EDUUploadParams();
        params.setConfigUrl(server.baseUrl() + "/upload/config");
        params.setEpasAppId("app1");
        // Runs once per class, so every later upload uses this config URL and app id.
        EDUUploadMaster.getInstance().init(params);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Collects one upload's callbacks. */
    static class Recorder implements IEDUUploadListener {
        /**
         * Count of one: whichever of onSuccess or onFail comes first releases await, and the other
         * field stays null.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds every progress value in arrival order; tests read its last entry and its size.
         */
        final List<Integer> progress = new ArrayList<>();
        EDUUploadResult result;
        EDUUploadException error;

        @Override
        public void onProgress(EDUUploadInput input, int p) {
            progress.add(p);
        }

        @Override
        public void onSuccess(EDUUploadInput input, EDUUploadResult r) {
            result = r;
            done.countDown();
        }

        @Override
        public void onFail(EDUUploadInput input, EDUUploadException e) {
            error = e;
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // Fails the test if no terminal callback arrives within 60 seconds, so a lost callback
            // does not hang the run.
            assertTrue("no callback", done.await(60, TimeUnit.SECONDS));
            return this;
        }
    }

    public static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content deterministic, so equal sizes always give equal
        // bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    public static File writeFile(String name, byte[] data) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Files go in the Robolectric app's cache dir, and a repeated name overwrites the earlier
        // file.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
        return file;
    }

    public static byte[] fetch(String url) throws IOException {
        // Reads the whole body at the URL the upload reported, so the check compares what the
        // server stored with what was written.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static EDUUploadInput input(File file, String objectKey) {
        EDUUploadConfigRequest.EDUUploadConfigRequestBean request = new EDUUploadConfigRequest.EDUUploadConfigRequestBean();
        request.setAppId("app1");
        request.setObjectKey(objectKey);
        request.setFileName(file.getName());
        EDUUploadInput input = new EDUUploadInput();
        input.setRequest(request);
        input.setLocalPath(file.getAbsolutePath());
        input.setToken("user-token");
        return input;
    }

    private Recorder upload(String provider, int size) throws Exception {
        // The provider is set on the shared stub before the upload starts; the file name and
        // object key embed provider and size, so each call has its own names.
        server.provider = provider;
        byte[] data = randomBytes(size);
        File file = writeFile(provider + size + ".bin", data);
        Recorder recorder = new Recorder();
        EDUUploadMaster.getInstance().startUpload(RuntimeEnvironment.getApplication(),
                input(file, "dir/" + provider + size + ".bin"), recorder);
        recorder.await();
        // The message is built only when an error arrived, so a failed assertion shows its code
        // and text.
        assertNull(recorder.error == null ? null : recorder.error.getCode() + " " + recorder.error.getMsg(), recorder.error);
        assertArrayEquals(data, fetch(recorder.result.getRemotePath()));
        // Whatever values came before, the last progress report must be 100.
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        return recorder;
    }

    @Test
    public void huaweiSimpleUpload() throws Exception {
        upload("huawei", 3000);
    }

    @Test
    public void huaweiSliceUpload() throws Exception {
        EDUUploadMaster master = EDUUploadMaster.getInstance();
        // The current values are saved for the finally block because the master is a singleton and
        // other tests would otherwise see the changed sizes.
        long threshold = master.getHuaweiUploadSliceSize();
        long part = master.getHuaweiEachSliceSize();
        // Worked example: 100,001 bytes passes the 50,000 threshold and, cut into 40,000-byte
        // parts, gives 40,000 + 40,000 + 20,001, which is three parts and why at least three
        // progress reports are expected.
        master.setHuaweiUploadSliceSize(50_000);
        master.setHuaweiEachSliceSize(40_000);
        try {
            Recorder r = upload("huawei", 100_001);
            assertTrue(r.progress.toString(), r.progress.size() >= 3);
        } finally {
            master.setHuaweiUploadSliceSize(threshold);
            master.setHuaweiEachSliceSize(part);
        }
    }

    @Test
    public void aliyunSimpleAndAppendUpload() throws Exception {
        upload("aliyun", 5000);
        // A small file, then one of 1045504 * 2 + 7 bytes; the test name pairs these with simple
        // and append upload.
        upload("aliyun", 1045504 * 2 + 7);
    }

    @Test
    public void iFlyWholeAndPartUpload() throws Exception {
        upload("cystorage", 4000);
        // A small file, then one of 10485760 + 4321 bytes; the test name pairs these with whole
        // and part upload.
        upload("cystorage", 10485760 + 4321);
    }

    @Test
    public void failuresReachOnFailWithTheirCode() throws Exception {
        // a provider that no channel is registered for
        server.provider = "unknown";
        // Ten bytes; the same file is reused for the second case below.
        File file = writeFile("fail.bin", randomBytes(10));
        Recorder r = new Recorder();
        EDUUploadMaster.getInstance().startUpload(RuntimeEnvironment.getApplication(), input(file, "fail.bin"), r);
        assertEquals(10008, r.await().error.getCode());

        // caller-supplied OBS settings naming a bucket that does not exist, sliced upload
        EDUUploadMaster master = EDUUploadMaster.getInstance();
        long threshold = master.getHuaweiUploadSliceSize();
        // With a threshold of 5, the 10-byte file takes the sliced route.
        master.setHuaweiUploadSliceSize(5);
        try {
            EDUInUploadClientParam param = new EDUInUploadClientParam();
            param.setProvider("huawei");
            param.setEndPoint(server.baseUrl());
            param.setBucket("no-such-bucket");
            param.setKeyId("AK");
            param.setKeySecret("SK");
            r = new Recorder();
            master.startUploadNoAuthentication(RuntimeEnvironment.getApplication(), input(file, "fail.bin"), param, r);
            assertEquals(10014, r.await().error.getCode());
        } finally {
            master.setHuaweiUploadSliceSize(threshold);
        }
    }

    @Test
    public void syncUploadReturnsTheRemotePath() throws Exception {
        server.provider = "huawei";
        byte[] data = randomBytes(2048);
        List<Integer> progress = new ArrayList<>();
        // The blocking variant returns the result directly and reports progress through the
        // lambda, so no latch is needed.
        EDUUploadUniteResult result = EDUUploadMaster.getInstance().startUploadSync(RuntimeEnvironment.getApplication(),
                input(writeFile("sync.bin", data), "sync/sync.bin"), (input, p) -> progress.add(p));
        // Success here means a null exception inside the unite result, not the absence of a thrown
        // exception.
        assertNull(result.getUploadException());
        assertArrayEquals(data, fetch(result.getUploadResult().getRemotePath()));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    static EDUiFlySliceUploadBean host(String endpoint) {
        // Builds the bean through Gson so that only the endpoint varies; token, context id and
        // expiration are fixed.
        return new Gson().fromJson("{\"endpoint\":\"" + endpoint + "\",\"securityToken\":\"STS\",\"contextId\":\"c\",\"expiration\":\"3600\"}",
                EDUiFlySliceUploadBean.class);
    }

    /** A gateway's HTML error page, or a merge answer without its url, is reported as a failure. */
    @Test
    public void iFlyAnswersThatAreNotTheExpectedJsonAreFailures() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later from getAddress.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each row holds a path, a status and a body: /part answers with a well-formed part
        // result, /html with a 502 HTML page, and /nourl with a 200 JSON that lacks a url.
        String[][] answers = {{"/part", "200", "{\"chunkNo\":0,\"contextId\":\"c\",\"length\":1}"},
                {"/html", "502", "<html><body><h1>502 Bad Gateway</h1></body></html>"}, {"/nourl", "200", "{\"contextId\":\"c\"}"}};
        for (String[] answer : answers) {
            gateway.createContext(answer[0], ex -> {
                ex.getRequestBody().readAllBytes();
                byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
                // The content length is the byte length of the UTF-8 body, which differs from the
                // string length for non-ASCII text.
                ex.sendResponseHeaders(Integer.parseInt(answer[1]), body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            });
        }
        gateway.start();
        String base = "http://127.0.0.1:" + gateway.getAddress().getPort();
        try {
            List<EDUUploadException> failures = new ArrayList<>();
            // Sends one byte to the HTML endpoint; the callback collects failures so they can be
            // counted.
            new EDUiFlyPartUpload(0).upload(host(base + "/html"), new byte[]{1}, "a.bin", "app1", 10_000, new EDUiFlyPartUploadCallBack() {
                @Override
                public void onSuccess(EDUiFlySliceResult result) {
                }

                @Override
                public void onFailed(EDUUploadException e, int partNumber) {
                    failures.add(e);
                }
            });
            // Exactly one failure is expected, checked straight after upload returns and without
            // any wait.
            assertEquals(1, failures.size());

            // The file is 10485760 + 10 bytes and both hosts point at /part, so the parts succeed
            // and only the merge answer varies.
            File file = writeFile("gateway.bin", randomBytes(10485760 + 10));
            for (String merge : new String[]{"/html", "/nourl"}) {
                EDUiFlyOSSClient client = new EDUiFlyOSSClient(new EDUiFlyClientConfiguration(),
                        new EDUiFlyOSSCredentialProvider("c", "app1", "STS", "3600", base + merge));
                EDUUploadUniteResult result = client.syncSliceUpload(new EDUiFlySliceUploadRequest(input(file, "gateway.bin"), (input, current, total) -> {
                }), Arrays.asList(host(base + "/part"), host(base + "/part")), null);
                // The merge path is the assertion message, so a failure shows which answer was
                // accepted.
                assertEquals(merge, 10013, result.getUploadException().getCode());
            }
        } finally {
            // stop(0) closes the gateway at once, without waiting for open exchanges.
            gateway.stop(0);
        }
    }
}
