/*
 * Builds an id string: a 16-character slice of a hash of a random UUID, followed by the hex form
 * of a byte trailer. The trailer holds the creation second, a random int, two fixed bytes and a
 * hash of a fresh UdidGenerator id, which makes 14 bytes. It then appends 4 bytes hashed from an
 * HMAC over the head plus those 14 bytes, so the last 4 bytes depend on everything before them.
 */
package com.iflytek.elpmobile.apm.udid.generate;

import com.iflytek.elpmobile.apm.udid.util.AppThreads;
import com.iflytek.elpmobile.apm.udid.util.HexEncoder;
import com.iflytek.elpmobile.apm.udid.util.IntBytes;
import com.iflytek.elpmobile.apm.udid.util.Sha1Digest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

public class TokenGenerator {

    private byte[] buildTrailer(String shortUdid) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 秒级时间戳，4字节
        int second = (int) (System.currentTimeMillis() / 1000);
        // Only the first 4 bytes of each IntBytes result are written, so each int field takes
        // exactly 4 bytes.
        byte[] bytesSecond = IntBytes.toBytes(second);
        out.write(bytesSecond, 0, 4);
        // 随机数
        int random = new SecureRandom().nextInt();
        byte[] bytesRandom = IntBytes.toBytes(random);
        out.write(bytesRandom, 0, 4);

        // 固定值2，1字节
        out.write((byte) 2);
        // 固定值40，1字节
        out.write((byte) 40);

        String udid = new UdidGenerator().nextUdid();
        byte[] bytes = IntBytes.toBytes(AppThreads.stringHash(udid));
        out.write(bytes, 0, 4);

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        out2.write(shortUdid.getBytes());
        out2.write(out.toByteArray());

        bytes = Sha1Digest.hmac(out2.toByteArray(), "HMAC_KEY_PLACEHOLDER".getBytes());
        // new String(bytes) decodes the raw HMAC bytes with the platform default charset, and that
        // decoded string is what gets hashed into the final 4 bytes.
        String tail = new String(bytes);
        bytes = IntBytes.toBytes(AppThreads.stringHash(tail));
        out.write(bytes, 0, 4);

        return out.toByteArray();
    }

    /**
     * 生成包含尾部的udid
     */
    public String createToken() throws IOException {
        // Keeps characters 8 to 23 of the hash, so the head is always 16 characters and the hash
        // must be at least 24 long.
        String head = Sha1Digest.hash(UUID.randomUUID().toString());
        head = head.substring(8, 24);

        return head + HexEncoder.encode(buildTrailer(head));
    }
}
