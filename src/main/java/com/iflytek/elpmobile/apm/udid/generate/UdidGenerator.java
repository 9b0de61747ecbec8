/*
 * Produces a fresh random id from 16 bytes and encodes them with HexEncoder. The bytes are the
 * current second, the low 32 bits of System.nanoTime, and two SecureRandom ints, in that order. No
 * state is kept between calls.
 */
package com.iflytek.elpmobile.apm.udid.generate;

import com.iflytek.elpmobile.apm.udid.util.HexEncoder;
import com.iflytek.elpmobile.apm.udid.util.IntBytes;

import java.security.SecureRandom;

public class UdidGenerator {

    private String buildUdid() {
        // 秒级时间戳，4字节
        int second = (int) (System.currentTimeMillis() / 1000);
        // 纳秒，4字节
        int nano = (int) System.nanoTime();
        // 随机数，4字节
        int random = new SecureRandom().nextInt();
        // 随机数，4字节
        int random2 = new SecureRandom().nextInt();

        byte[] bytesSecond = IntBytes.toBytes(second);
        byte[] bytesNano = IntBytes.toBytes(nano);
        byte[] bytesRandom = IntBytes.toBytes(random);
        byte[] bytesRandom2 = IntBytes.toBytes(random2);

        // Layout: second at offset 0, nano at 4, first random at 8, second random at 12.
        byte[] bytes = new byte[16];
        System.arraycopy(bytesSecond, 0, bytes, 0, 4);
        System.arraycopy(bytesNano, 0, bytes, 4, 4);
        System.arraycopy(bytesRandom, 0, bytes, 8, 4);
        System.arraycopy(bytesRandom2, 0, bytes, 12, 4);

        return HexEncoder.encode(bytes);
    }

    /**
     * @return 生成新的udid
     */
    public String nextUdid() {
        return buildUdid();
    }

}
