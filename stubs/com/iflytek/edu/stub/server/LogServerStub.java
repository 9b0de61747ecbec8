/*
 * Stand-in for the APM log server (no real server can be reached here). A JDK HTTP server on
 * 127.0.0.1 and a free port: it takes the encrypted log uploads the SDK posts
 * ({"data": Base64(gzip(AES-ECB(body))), "encryptKey": RSA(hex AES key)}), decrypts them with the
 * RSA private key that matches the public key the caller configured, keeps and prints the rows, and
 * answers {"code":0,...} when it could read them, or HTTP 400 {"code":-1,...} when it could not.
 * Other helpers add their own endpoints with addHandler.
 */
package com.iflytek.edu.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogServerStub {

    /** One decrypted log upload. */
    public static class Received {
        public final String path;
        public final String appId;
        /** The decrypted request body. */
        public final JSONObject body;
        /** The body's LOG_CONTENT entries, as text. */
        public final List<String> logContent;

        Received(String path, String appId, JSONObject body) {
            this.path = path;
            this.appId = appId;
            this.body = body;
            List<String> rows = new ArrayList<>();
            JSONArray array = body.optJSONArray("LOG_CONTENT");
            for (int i = 0; array != null && i < array.length(); i++) {
                rows.add(String.valueOf(array.opt(i)));
            }
            this.logContent = Collections.unmodifiableList(rows);
        }
    }

    private final PrivateKey mPrivateKey;
    private final List<Received> mReceived = new CopyOnWriteArrayList<>();
    private final AtomicInteger mRejected = new AtomicInteger();
    private HttpServer mServer;

    public LogServerStub(PrivateKey privateKey) {
        mPrivateKey = privateKey;
    }

    /** Starts on 127.0.0.1 and a free port; every path not taken by addHandler receives log uploads. */
    public synchronized LogServerStub start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handleLogUpload);
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** http://127.0.0.1:port, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void addHandler(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    /** Every upload decrypted so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(mReceived);
    }

    /** All LOG_CONTENT rows received so far, oldest first. */
    public List<String> receivedRows() {
        List<String> rows = new ArrayList<>();
        for (Received received : mReceived) {
            rows.addAll(received.logContent);
        }
        return rows;
    }

    /** How many uploads could not be read. */
    public int rejected() {
        return mRejected.get();
    }

    private void handleLogUpload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject wire = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject body = new JSONObject(decrypt(wire.getString("data"), wire.getString("encryptKey")));
            Received received = new Received(path, exchange.getRequestHeaders().getFirst("appId"), body);
            mReceived.add(received);
            System.out.println("[log server] " + path + " appId=" + received.appId + " "
                    + body.optString("PROTOCOL_TYPE") + " rows=" + received.logContent.size());
            for (String row : received.logContent) {
                System.out.println("[log server]   " + row);
            }
            answer(exchange, 200, new JSONObject().put("code", 0).put("message", "ok")
                    .put("data", String.valueOf(received.logContent.size())));
        } catch (Exception e) {
            System.out.println("[log server] " + path + " rejected: " + e);
            mRejected.incrementAndGet();
            try {
                answer(exchange, 400, new JSONObject().put("code", -1).put("message", String.valueOf(e)));
            } catch (org.json.JSONException ignored) {
                exchange.sendResponseHeaders(400, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** RSA gives the hex AES key; data is Base64, then gzip, then AES-ECB. */
    private String decrypt(String data, String encryptKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, mPrivateKey);
        String hexKey = new String(rsa.doFinal(Base64.getDecoder().decode(encryptKey)), StandardCharsets.UTF_8);
        byte[] zipped = Base64.getDecoder().decode(data);
        byte[] encrypted;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            encrypted = in.readAllBytes();
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(hexKey), "AES"));
        return new String(aes.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
