/*
 * Stand-in for the upload servers the file-upload library talks to (config/token service, Huawei
 * OBS, Aliyun OSS, iFly storage centre); see the class comment below.
 */
package com.iflytek.edu.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload servers the file-upload library talks to, which cannot be had here:
 * the upload-config (token) service, a Huawei OBS bucket (simple put and multipart upload), an
 * Aliyun OSS bucket (simple put and append upload), and the iFly storage centre (part upload,
 * merge, whole-file upload). Files it stores are served back by GET on the URL it returned.
 * Mount it on another JDK HttpServer with {@link #mount(BiConsumer)} (e.g.
 * {@code endpoints.mount(logServer::addHandler)}; it takes "/upload/config", "/aliyun/", "/ifly/"
 * and "/edu-files", the OBS protocol putting the bucket at the path root), or start it alone with
 * {@link #start()}. URLs it hands out are built from the Host header of the request.
 */
public class UploadEndpoints {

    /** The one bucket that exists; requests naming any other bucket get NoSuchBucket. */
    public static final String BUCKET = "edu-files";

    /** iFly part size the client cuts files into (one part per chunk host). */
    private static final long IFLY_PART_SIZE = 10485760L;

    /** Provider the config service hands out: "huawei", "aliyun" or "cystorage". */
    public volatile String provider = "huawei";

    /** Stored files by URL path. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** OBS multipart uploads: uploadId -> (partNumber -> bytes). */
    private final Map<String, TreeMap<Integer, byte[]>> multiparts = new ConcurrentHashMap<>();
    /** iFly contexts: context id -> chunk context ids, in order. */
    private final Map<String, List<String>> iFlyContexts = new ConcurrentHashMap<>();
    /** iFly chunks received: chunk context id -> bytes. */
    private final Map<String, byte[]> iFlyChunks = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private HttpServer ownServer;

    /** Starts the endpoints alone on 127.0.0.1 on a free port. */
    public static UploadEndpoints start() throws IOException {
        UploadEndpoints endpoints = new UploadEndpoints();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoints.mount(server::createContext);
        // any other bucket: NoSuchBucket
        server.createContext("/", ex -> endpoints.handle(ex, endpoints::obs));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        endpoints.ownServer = server;
        return endpoints;
    }

    /** Base URL of a server started by {@link #start()}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + ownServer.getAddress().getPort();
    }

    public void stop() {
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    /** Registers the endpoints by path, e.g. with {@code server::createContext}. */
    public void mount(BiConsumer<String, HttpHandler> register) {
        register.accept("/upload/config", ex -> handle(ex, this::config));
        register.accept("/aliyun/", ex -> handle(ex, this::aliyun));
        register.accept("/ifly/", ex -> handle(ex, this::iFly));
        register.accept("/" + BUCKET, ex -> handle(ex, this::obs));
    }

    private interface Handler {
        void handle(HttpExchange ex, byte[] body) throws Exception;
    }

    private void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] data = objects.get(ex.getRequestURI().getPath());
                if (data == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
                return;
            }
            // No request signature, access key or STS token is checked before a handler runs. OBS
            // and OSS, by contrast, reject a request whose signature does not match.
            handler.handle(ex, body);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- config (token) service

    private void config(HttpExchange ex, byte[] body) throws IOException {
        JsonObject in = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray list = in.has("stsTokenQueryList") ? in.getAsJsonArray("stsTokenQueryList") : null;
        if (list == null || list.size() == 0 || list.get(0).isJsonNull()) {
            json(ex, 400, error(10002, "stsTokenQueryList is empty"));
            return;
        }
        int n = counter.incrementAndGet();
        String base = base(ex);
        JsonObject out = new JsonObject();
        out.addProperty("provider", provider);
        out.addProperty("keyId", "AK" + n);
        out.addProperty("keySecret", "SK" + n);
        out.addProperty("token", "STS" + n);
        out.addProperty("bucket", BUCKET);
        if ("aliyun".equals(provider)) {
            out.addProperty("endPoint", base + "/aliyun");
        } else if ("cystorage".equals(provider)) {
            String context = "ctx" + n;
            long size = in.has("fileSize") ? in.get("fileSize").getAsLong() : 0;
            long parts = (size + IFLY_PART_SIZE - 1) / IFLY_PART_SIZE;
            List<String> chunkIds = new ArrayList<>();
            JsonArray chunks = new JsonArray();
            // One part is sent whole, so chunk hosts are handed out only for two parts or more.
            for (int i = 0; parts > 1 && i < parts; i++) {
                JsonObject chunk = new JsonObject();
                chunk.addProperty("endpoint", base + "/ifly/part");
                chunk.addProperty("securityToken", "STS" + n);
                chunk.addProperty("contextId", context + "-" + i);
                chunk.addProperty("expiration", "3600");
                chunks.add(chunk);
                chunkIds.add(context + "-" + i);
            }
            iFlyContexts.put(context, chunkIds);
            out.addProperty("endPoint", base + "/ifly/file");
            out.addProperty("appKey", list.get(0).getAsJsonObject().has("appId")
                    ? list.get(0).getAsJsonObject().get("appId").getAsString() : "");
            out.addProperty("contextId", context);
            out.addProperty("expires", "3600");
            out.add("chunksUpload", chunks);
        } else {
            out.addProperty("endPoint", base);
        }
        json(ex, 200, out);
    }

    // ---------------------------------------------------------------- Huawei OBS

    private void obs(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String[] parts = path.substring(1).split("/", 2);
        // Every HEAD is answered as a bucket probe, so a HEAD on an object key gives 200 whenever
        // the bucket is edu-files, even for a key that was never stored. OBS instead gives 404 for
        // a missing object.
        if ("HEAD".equals(method) || parts.length < 2) {
            // bucket-level requests (e.g. the client's API version probe)
            send(ex, BUCKET.equals(parts[0]) ? 200 : 404, "application/xml", new byte[0]);
            return;
        }
        if (!BUCKET.equals(parts[0])) {
            xmlError(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        String key = parts[1];
        if ("PUT".equals(method) && query.containsKey("uploadId")) {
            TreeMap<Integer, byte[]> upload = multiparts.get(query.get("uploadId"));
            if (upload == null) {
                xmlError(ex, 404, "NoSuchUpload", "The specified upload does not exist");
                return;
            }
            upload.put(Integer.parseInt(query.get("partNumber")), body);
            ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            send(ex, 200, "application/xml", new byte[0]);
        } else if ("PUT".equals(method)) {
            objects.put(path, body);
            ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            send(ex, 200, "application/xml", new byte[0]);
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String uploadId = "up" + counter.incrementAndGet();
            multiparts.put(uploadId, new TreeMap<Integer, byte[]>());
            xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("POST".equals(method) && query.containsKey("uploadId")) {
            TreeMap<Integer, byte[]> upload = multiparts.remove(query.get("uploadId"));
            if (upload == null) {
                xmlError(ex, 404, "NoSuchUpload", "The specified upload does not exist");
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Only the PartNumber elements of the completion body are read, in the order given.
            // The ETags listed with them are not compared, unlike OBS, which rejects a part whose
            // listed ETag does not match the uploaded one.
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                byte[] part = upload.get(Integer.parseInt(m.group(1)));
                if (part == null) {
                    xmlError(ex, 400, "InvalidPart", "part " + m.group(1) + " was not uploaded");
                    return;
                }
                all.write(part);
            }
            objects.put(path, all.toByteArray());
            xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + base(ex) + path + "</Location><Bucket>" + BUCKET
                    + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(all.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
        } else if ("DELETE".equals(method) && query.containsKey("uploadId")) {
            multiparts.remove(query.get("uploadId"));
            send(ex, 204, "application/xml", null);
        } else {
            xmlError(ex, 405, "MethodNotAllowed", method + " " + path);
        }
    }

    // ---------------------------------------------------------------- Aliyun OSS

    private void aliyun(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!path.startsWith("/aliyun/" + BUCKET + "/")) {
            xmlError(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        if ("PUT".equals(ex.getRequestMethod())) {
            // A simple put stores the bytes but sends no ETag header back, unlike OSS, which
            // returns the new object's ETag.
            objects.put(path, body);
        } else if ("POST".equals(ex.getRequestMethod()) && query.containsKey("append")) {
            // An append may follow an object made by a simple put, unlike OSS, which answers
            // ObjectNotAppendable when the object was not created by an append.
            byte[] old = objects.get(path);
            long position = Long.parseLong(query.get("position"));
            long length = old == null ? 0 : old.length;
            if (position != length) {
                xmlError(ex, 409, "PositionNotEqualToLength", "position " + position + " length " + length);
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            if (old != null) {
                all.write(old);
            }
            all.write(body);
            objects.put(path, all.toByteArray());
            ex.getResponseHeaders().add("x-oss-next-append-position", String.valueOf(all.size()));
        } else {
            xmlError(ex, 405, "MethodNotAllowed", ex.getRequestMethod() + " " + path);
            return;
        }
        send(ex, 200, "application/xml", new byte[0]);
    }

    // ---------------------------------------------------------------- iFly storage centre

    private void iFly(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = type.startsWith("multipart/") ? multipart(type, body)
                : toBytes(query(new String(body, StandardCharsets.UTF_8)));
        String contextId = fields.containsKey("contextId") ? new String(fields.get("contextId"), StandardCharsets.UTF_8) : "";
        if ("/ifly/part".equals(path)) {
            int chunkNo = -1;
            for (List<String> ids : iFlyContexts.values()) {
                chunkNo = Math.max(chunkNo, ids.indexOf(contextId));
            }
            byte[] file = fields.get("file");
            if (chunkNo < 0 || file == null) {
                json(ex, 400, error(10013, "unknown chunk context " + contextId));
                return;
            }
            iFlyChunks.put(contextId, file);
            JsonObject out = new JsonObject();
            out.addProperty("chunkNo", chunkNo);
            out.addProperty("contextId", contextId);
            out.addProperty("length", file.length);
            json(ex, 200, out);
        } else if ("/ifly/file".equals(path)) {
            List<String> chunkIds = iFlyContexts.get(contextId);
            if (chunkIds == null) {
                json(ex, 400, error(10013, "unknown context " + contextId));
                return;
            }
            byte[] data = fields.get("file");
            if (data == null) {
                // merge of the parts
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (String id : chunkIds) {
                    byte[] chunk = iFlyChunks.get(id);
                    if (chunk == null) {
                        json(ex, 400, error(10013, "chunk " + id + " missing"));
                        return;
                    }
                    all.write(chunk);
                }
                data = all.toByteArray();
            }
            String filePath = "/ifly/files/" + contextId + "/" + (fields.containsKey("filename:file")
                    ? new String(fields.get("filename:file"), StandardCharsets.UTF_8) : "file");
            objects.put(filePath, data);
            JsonObject out = new JsonObject();
            out.addProperty("url", base(ex) + filePath);
            out.addProperty("contextId", contextId);
            out.addProperty("length", data.length);
            json(ex, 200, out);
        } else {
            json(ex, 404, error(404, "no such endpoint " + path));
        }
    }

    private Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] sep = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // body starts with the boundary itself (no leading CRLF)
        int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length();
        while (pos >= 0 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int next = indexOf(body, sep, headerEnd + 4);
            byte[] value = new byte[next - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, value, 0, value.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), value);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (file.find()) {
                    fields.put("filename:" + name.group(1), file.group(1).getBytes(StandardCharsets.UTF_8));
                }
            }
            pos = next + sep.length;
        }
        return fields;
    }

    // ---------------------------------------------------------------- helpers

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Map<String, byte[]> toBytes(Map<String, String> map) {
        Map<String, byte[]> out = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static JsonObject error(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        return out;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void xmlError(HttpExchange ex, int status, String code, String message) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + System.nanoTime() + "</RequestId></Error>");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data == null || data.length == 0 ? -1 : data.length);
        if (data != null && data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
