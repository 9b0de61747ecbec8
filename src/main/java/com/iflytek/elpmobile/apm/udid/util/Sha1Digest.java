/*
 * Computes a SHA-1 digest of text, encoded with HexEncoder, and a raw HMAC-SHA1 tag over bytes.
 * Both methods wrap the checked GeneralSecurityException from the algorithm lookups in
 * IllegalStateException, so callers need no try block.
 */
package com.iflytek.elpmobile.apm.udid.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sha1Digest {

    /**
     * SHA-1摘要，40位小写16进制
     */
    public static String hash(String text) {
        try {
            // Text is hashed as UTF-8 bytes, so the same string gives the same digest whatever the
            // platform's default charset.
            return HexEncoder.encode(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null key makes SecretKeySpec throw IllegalArgumentException, which escapes this
            // catch because it is not a GeneralSecurityException.
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
