/*
 * Encrypts and decrypts data with AES in ECB mode with PKCS5 padding. Keys come either as raw
 * bytes or as hex strings, which hex2byte turns into bytes, and ciphertext is returned either as
 * bytes or as upper-case hex from byte2hex. Failures are caught and printed, and the method then
 * returns null or an empty string instead of throwing. encryptListFile writes a whole list of
 * strings as one ciphertext file, and decrypt(File, String) turns such a file back into plain text
 * beside it.
 */
package com.iflytek.edu.apm.base.network.encrypt;

import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class EDULogAESUtil {

    /**
     * ECB takes no IV, so each cipher here is initialised with the key alone. Output from any
     * encrypt method can be decrypted by any decrypt method given the same key bytes. PKCS5
     * padding rounds the output up to the next multiple of 16 bytes: 20 bytes of input give 32,
     * and exactly 16 bytes also give 32.
     */
    private static final String CIPHER_MODE = "AES/ECB/PKCS5Padding";

    /**
     * Returns a random 128-bit (16-byte) key, or null if the platform has no AES key generator.
     */
    public static SecretKeySpec generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128, new SecureRandom());
            byte[] keyBytes = keyGenerator.generateKey().getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A 16-byte key becomes 32 upper-case hex characters, which the String-key methods here accept
     * because hex2byte reverses byte2hex; an empty string means key generation failed.
     */
    public static String generateKeyString() {
        SecretKeySpec keySpec = generateKey();
        if (keySpec == null) {
            return "";
        }
        return byte2hex(keySpec.getEncoded());
    }

    /**
     * Returns null on any failure, for example a key that is not 16, 24 or 32 bytes long or null
     * data.
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypt = cipher.doFinal(data);
            return encrypt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The strings are encrypted back to back as UTF-8 with no separator, so decrypting the file
     * gives one joined text. The key is hex. On any failure the partly written file is deleted;
     * the catch runs after try-with-resources has closed the stream.
     */
    public static void encryptListFile(List<String> content, String key, File outFile) {
        try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
            EDULog.i(TAG, "开始加密 file " + outFile.getName());
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec keySpec = new SecretKeySpec(hex2byte(key), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            int size = content.size();
            for (int i = 0; i < size; i++) {
                String data = content.get(i);
                byte[] dataBytes = data.getBytes("UTF-8");
                byte[] encryptData;
                // Only the last element goes through doFinal, which adds the padding. Earlier
                // elements go through update, which emits only whole 16-byte blocks and keeps the
                // rest buffered. With an empty list the loop never runs and the output file is
                // left empty.
                if (i == (size - 1)) {
                    encryptData = cipher.doFinal(dataBytes);
                } else {
                    encryptData = cipher.update(dataBytes);
                }
                // update returns null when it has buffered less than one block and has nothing to
                // emit.
                if (encryptData != null) {
                    bos.write(encryptData);
                }
            }
        } catch (Exception e) {
            EDULog.printStackTrace(e);
            EDULogFileUtils.deleteFile(outFile);
        }
    }


    private static final String TAG = EDULogAESUtil.class.getSimpleName();

    /**
     * 十六进制的字符串转化为散列
     */
    public static byte[] hex2byte1(String hex) {
        // Null or a one-character string gives an empty array instead of an exception.
        if (hex == null || hex.length() < 2) {
            return new byte[0];
        }
        hex = hex.toLowerCase();
        final int len = hex.length() / 2; // 直接去尾
        final byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int val = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            b[i] = (byte) (val & 0xff);
        }
        return b;
    }

    /**
     * Reads the whole file and decrypts it in one doFinal. It writes the plain bytes to the same
     * directory under the input name with ".ifly" replaced by ".txt"; a name without ".ifly" is
     * kept unchanged. Errors are only logged, and nothing is written.
     */
    public static void decrypt(File inFile, String key) {
        byte[] bytes = EDULogFileUtils.file2byte(inFile);
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec keySpec = new SecretKeySpec(hex2byte(key), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decrypt = cipher.doFinal(bytes);
            String outDir = inFile.getParentFile().getPath();
            String realName = inFile.getName().replace(".ifly", ".txt");
            EDULogFileUtils.byte2File(decrypt, outDir, realName);
        } catch (NoSuchAlgorithmException e) {
            EDULog.printStackTrace(e);
        } catch (Exception e) {
            EDULog.printStackTrace(e);
        }
    }

    /**
     * 加密
     *
     * @param content 需要加密的内容
     * @param keyBytes 加密密码
     * @return 密文
     */
    public static String encrypt(String content, byte[] keyBytes) {
        // Returns the ciphertext as upper-case hex, or null on failure, including null content.
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypt = cipher.doFinal(content.getBytes("UTF-8"));
            return byte2hex(encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike encrypt(String, byte[]), the key comes first here and is hex. If the UTF-8 conversion
     * fails, null data reaches encrypt(byte[], byte[]), which returns null, so the caller gets ""
     * rather than null.
     */
    public static String encrypt(String key, String content) {
        byte[] dataBytes = null;
        try {
            dataBytes = content.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = encrypt(dataBytes, new SecretKeySpec(hex2byte(key), "AES").getEncoded());
        if (result == null) {
            return "";
        }
        return byte2hex(result);
    }

    /**
     * Same as encrypt(byte[], byte[]) with a hex key, so it returns null on failure.
     */
    public static byte[] encrypt(byte[] data, String key) {
        return encrypt(data, new SecretKeySpec(hex2byte(key), "AES").getEncoded());
    }

    /**
     * 十六进制的字符串转化为散列
     *
     * @param hex 十六进制字符串
     * @return 散列
     */
    public static byte[] hex2byte(String hex) {
        if (hex == null || hex.length() < 2) {
            return new byte[0];
        }
        hex = hex.toLowerCase();
        // An odd length drops the trailing character, so "abc" gives the single byte 0xAB. Non-hex
        // characters make parseInt throw NumberFormatException, and this method does not catch it.
        final int len = hex.length() / 2; // 直接去尾
        final byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int val = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            // Two hex digits give 0 to 255, and the cast wraps values above 127, so "c8" (200) is
            // stored as -56.
            b[i] = (byte) (val & 0xff);
        }
        return b;
    }

    /**
     * byte数组转换为十六进制字符串
     *
     * @param b byte数组
     * @return 十六进制字符串
     */
    public static String byte2hex(byte[] b) {
        // A null array throws NullPointerException here.
        StringBuilder sb = new StringBuilder(b.length * 2);
        String tmp;
        for (byte aB : b) {
            // 将每个字节与0xFF进行与运算，然后转化为十六进制
            tmp = Integer.toHexString(aB & 0xFF);
            // Single-digit values are padded, so byte 0x0A gives "a", then "0a", and finally "0A"
            // after upper-casing. Output is always two characters per byte.
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 解密
     *
     * @param content  要解密的内容
     * @param password 解密用的密钥
     * @return 解密之后的明文
     */
    public static String decrypt(String content, String password) {
        // Both the content and the password are hex. Returns null when decryption fails.
        byte[] data = null;
        try {
            // If hex2byte throws on bad input, data stays null, the decrypt below fails, and null
            // is returned.
            data = hex2byte(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = decrypt(data, hex2byte(password));
        if (data == null) {
            return null;
        }
        String result = null;
        try {
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解密
     *
     * @param data 加密内容
     * @param keyBytes 密码
     * @return 解密之后的明文
     */
    public static byte[] decrypt(byte[] data, byte[] keyBytes) {
        // Returns null on failure, such as a wrong key (bad padding) or data whose length is not a
        // multiple of 16.
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypt = cipher.doFinal(data);
            return decrypt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key is raw bytes and the content is hex. Bad hex, a wrong key or an invalid length all
     * end in null.
     */
    public static String decrypt(String content, byte[] keyBytes) {
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypt = cipher.doFinal(hex2byte(content));
            return new String(decrypt, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
