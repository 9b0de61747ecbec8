/*
 * Drives the HTTP client end to end against an in-process com.sun HttpServer on a free loopback
 * port. setUp makes a fresh RSA key pair. Its public half goes into the EncryptBean built by
 * bean(), and its private half lets handle undo the client's encryption. handle counts each
 * request in hits, records what it received in lastSeen and answers 500 while failFirst is above
 * zero. Tests fire a request, wait for its single callback through an Answer latch, then compare
 * the reported code and result with lastSeen. The fields the server thread writes are atomic or
 * volatile because the test thread reads them.
 */
package com.iflytek.edu.apm.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.edu.apm.base.network.base.HttpBaseResult;
import com.iflytek.edu.apm.base.network.base.IHttpCallback;
import com.iflytek.edu.apm.base.network.encrypt.Encryptor;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests through HttpBuilder/HttpClient against a local server that decrypts what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Started in setUp and stopped with no delay in tearDown, so each test gets its own server.
     */
    private HttpServer server;
    private String base;
    private KeyPair keys;
    /**
     * Counts every request handle receives, including those answered with 500, so tests can prove
     * nothing was sent or count retries.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds how many upcoming requests get status 500; handle lowers it by one per failed answer.
     */
    private volatile int failFirst;
    /**
     * Holds the query for a GET, the decrypted plaintext for an encrypted POST, the raw body for
     * any other POST, or "error ..." when decoding threw.
     */
    private volatile String lastSeen;
    /**
     * Set to "bad sign" only when the sign or appId header doesn't match, and never cleared; JUnit
     * makes a new instance per test, so it starts null each time.
     */
    private volatile String signError;

    @Before
    public void setUp() throws Exception {
        NetworkUtils.setPingHost("127.0.0.1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        hits.incrementAndGet();
        // The body is read before branching, so it is drained even for a GET.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String seen = body;
        int status = 200;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                seen = exchange.getRequestURI().getQuery();
            } else if (body.contains("encryptKey")) {
                // Only bodies carrying an encryptKey field are decrypted; a plain POST is recorded
                // as sent.
                seen = decrypt(new JSONObject(body), exchange);
            }
        } catch (Exception e) {
            // Decoding failures are recorded instead of thrown, so the client still gets an answer
            // and the test sees the error in lastSeen.
            seen = "error " + e;
        }
        lastSeen = seen;
        // The forced 500 still carries the normal JSON body, so tests see only the status change.
        if (failFirst > 0) {
            failFirst--;
            status = 500;
        }
        byte[] out;
        try {
            // The envelope is code 0, message "ok" and data = seen, which the tests read back
            // through HttpBaseResult getCode and getData.
            out = new JSONObject().put("code", 0).put("message", "ok").put("data", seen)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Undoes RSA(key), then Base64, gzip and AES of the data; checks the sign header. */
    private String decrypt(JSONObject body, HttpExchange exchange) throws Exception {
        String encryptKey = body.getString("encryptKey");
        String data = body.getString("data");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The RSA layer yields the AES key as a hex string.
        String hexKey = new String(rsa.doFinal(Base64.getDecoder().decode(encryptKey)), StandardCharsets.UTF_8);
        // The "10" prefix keeps leading zero digits of hexKey from being dropped; for a 32-digit
        // hex key, toByteArray gives 17 bytes (0x10, then the 16 key bytes), so the offset below
        // is 1.
        byte[] key = new BigInteger("10" + hexKey, 16).toByteArray();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Takes the last 16 bytes as the AES-128 key, skipping the prefix byte.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, key.length - 16, 16, "AES"));
        byte[] zipped = Base64.getDecoder().decode(data);
        // Undoes the layers in reverse: Base64 decode, then gunzip, then AES decrypt, so the
        // client must have AES-encrypted, gzipped and then Base64-encoded.
        byte[] plain = aes.doFinal(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))));

        String ts = exchange.getRequestHeaders().getFirst("timestamp");
        // Rebuilds the signed string: appId, then secret before each of timestamp, encryptKey and
        // data, using the same "app1" and "secret" that bean("secret") sends.
        String raw = "app1" + "secret" + ts + "secret" + encryptKey + "secret" + data;
        // %032x pads to 32 hex digits, so a digest whose leading byte is zero still matches the
        // header.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(raw.getBytes(StandardCharsets.UTF_8))));
        // A mismatch only flags signError; the plaintext is still returned, so the test can assert
        // both separately.
        if (!md5.equals(exchange.getRequestHeaders().getFirst("sign"))
                || !"app1".equals(exchange.getRequestHeaders().getFirst("appId"))) {
            signError = "bad sign";
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read stops returning bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private EncryptBean bean(String secret) {
        // Sends the X.509-encoded public key as Base64, so the client encrypts with the key only
        // this test's server can undo.
        String pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        return new EncryptBean("app1", secret, pub, "EDULOGAPM");
    }

    /** Collects the single answer of a request. */
    private static class Answer<T> extends IHttpCallback<T> {
        /**
         * Count 1: the first callback, success or failure, releases await.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        volatile T result;
        /**
         * Stays -1 when onSuccess runs, which tests assert to show no failure was reported.
         */
        volatile int code = -1;
        /**
         * Recorded only on failure, for the main-thread delivery check.
         */
        volatile boolean onMain;

        @Override
        public void onSuccess(T r) {
            result = r;
            latch.countDown();
        }

        @Override
        public void onFailure(int c, String msg, Throwable t) {
            code = c;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            latch.countDown();
        }

        Answer<T> await() throws InterruptedException {
            // Fails the test with "no answer" if no callback arrives within 20 seconds.
            assertTrue("no answer", latch.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private static class BaseAnswer extends Answer<HttpBaseResult<String>> {
    }

    private static class TextAnswer extends Answer<String> {
    }

    @Test
    public void encryptedPostReachesServerAndIsDecryptedBack() throws Exception {
        BaseAnswer answer = new BaseAnswer();
        HttpClient.builder().url(base + "/log").bodyParam("LOG_CONTENT", "hello 日志")
                .encrypt(new Encryptor(), bean("secret")).callback(answer).build().post();
        answer.await();

        // -1 shows that onFailure never ran.
        assertEquals(-1, answer.code);
        assertNull(signError);
        // The decrypted plaintext is the JSON of the body params, and the non-ASCII text survives
        // the round trip.
        assertEquals("hello 日志", new JSONObject(lastSeen).getString("LOG_CONTENT"));
        assertEquals(0, answer.result.getCode());
        // The server echoes lastSeen as data, so the parsed result must match it exactly.
        assertEquals(lastSeen, answer.result.getData());
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        // Encrypter without an app secret: code 8, nothing sent.
        BaseAnswer noSecret = new BaseAnswer();
        HttpClient.builder().url(base + "/log").bodyParam("k", "v")
                .encrypt(new Encryptor(), bean("")).callback(noSecret).build().post();
        assertEquals(8, noSecret.await().code);
        assertEquals(0, hits.get());

        // A non-2xx answer is reported with its HTTP status.
        failFirst = 1;
        TextAnswer serverError = new TextAnswer();
        HttpClient.builder().url(base + "/log").bodyParam("k", "v").callback(serverError).build().post();
        // Status 500 is passed through as the failure code.
        assertEquals(500, serverError.await().code);

        // Nobody listening: transport failure, code 5.
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that was just free and now
        // has no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        TextAnswer refused = new TextAnswer();
        HttpClient.builder().url("http://127.0.0.1:" + closedPort + "/log").bodyParam("k", "v")
                .callback(refused).build().post();
        assertEquals(5, refused.await().code);
    }

    @Test
    public void earlyFailuresStopTheRequestAndKeepTheirThread() throws Exception {
        // A body wrapper that fails: code 1 and nothing sent afterwards.
        TextAnswer noBody = new TextAnswer();
        HttpClient.builder().url(base + "/log").bodyParam("k", "v")
                .bodyWrapper((params, key) -> { throw new IllegalStateException("no body"); })
                .callback(noBody).build().post();
        assertEquals(1, noBody.await().code);
        // The one-second pause gives any late send time to reach the server before hits is
        // checked.
        Thread.sleep(1000);
        assertEquals(0, hits.get());

        // Main-thread delivery asked for: a failure found before enqueue arrives on the main thread.
        BaseAnswer noBean = new BaseAnswer();
        // Built directly with an Encryptor but null in other positions; the test expects the same
        // code 8 as the empty-secret case.
        new HttpClient(base + "/log", new HashMap<>(), new HashMap<>(), noBean, null, true,
                new Encryptor(), null, null, null, false).post();
        // The Robolectric main looper runs posted callbacks only when idled, so this alternates 50
        // ms sleeps with idle, up to 200 × 50 ms = 10 s, until a code arrives.
        for (int i = 0; i < 200 && noBean.code < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(8, noBean.code);
        assertTrue(noBean.onMain);
    }

    @Test
    public void errorAnswerGivesItsConnectionBack() throws Exception {
        failFirst = 1;
        OkHttpClient client = new OkHttpClient();
        TextAnswer answer = new TextAnswer();
        // HttpCallback is handed straight to OkHttp's enqueue, without HttpClient.
        client.newCall(new Request.Builder().url(base + "/log").build()).enqueue(new HttpCallback(answer, false, 0));
        assertEquals(500, answer.await().code);
        // One idle pooled connection shows the error response was closed and its connection
        // returned; an unclosed body would keep it busy.
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }

    @Test
    public void getSendsBuilderParamsAsQuery() throws Exception {
        TextAnswer answer = new TextAnswer();
        // With get(), bodyParam values go into the query string.
        HttpClient.builder().url(base + "/q").bodyParam("a", "1").callback(answer).build().get();
        answer.await();
        assertEquals("a=1", lastSeen);
    }

    @Test
    public void retryInterceptorRetriesUntilSuccess() throws Exception {
        // The first two requests get 500, so only a third attempt can succeed.
        failFirst = 2;
        RetryInterceptor retry = new RetryInterceptor(3, 10);
        retry.add(base + "/log");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(retry).build();
        try (Response response = client.newCall(new Request.Builder().url(base + "/log").build()).execute()) {
            assertTrue(response.isSuccessful());
        }
        // Three hits: two 500 answers plus the successful retry.
        assertEquals(3, hits.get());
    }
}
