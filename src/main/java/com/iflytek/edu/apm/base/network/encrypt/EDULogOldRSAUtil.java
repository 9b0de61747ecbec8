/*
 * Turns a Base64 X.509 public key into a PublicKey and encrypts UTF-8 text with it, returning the
 * ciphertext as unbroken Base64.
 */
package com.iflytek.edu.apm.base.network.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密（PKCS1填充），密文为Base64
 */
public class EDULogOldRSAUtil {

    /**
     * With PKCS1 padding one block holds at most the key size minus 11 bytes, e.g. 245 bytes for a
     * 2048-bit key. Longer input makes doFinal throw.
     */
    private static final String CIPHER_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * @param base64Key X509编码公钥的Base64
     */
    public static PublicKey getPublicKey(String base64Key) throws Exception {
        byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public static String encrypt(String plain, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on a single line without breaks.
        return new String(Base64.encode(encrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
