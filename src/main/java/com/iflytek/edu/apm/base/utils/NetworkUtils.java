package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import java.net.InetAddress;

/**
 * des: 网络相关工具类
 */

public final class NetworkUtils {

    private static final String PING_HOST = "www.baidu.com";

    private NetworkUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * DNS is tried first, and ping runs only if the lookup fails. Both calls block on the network.
     */
    public static boolean isAvailable() {
        return isAvailableByDns(null) || isAvailableByPing(null);
    }

    /**
     * 判断是否有可用的网络
     *
     * @param domain
     * @return
     */
    public static boolean isAvailableByDns(final String domain) {
        String domain_ = domain;
        if (TextUtils.isEmpty(domain_)) {
            domain_ = PING_HOST;
        }
        try {
            boolean isAvailable = false;
            // getByName either returns an address or throws, so any successful lookup counts as
            // available.
            InetAddress inetAddress = InetAddress.getByName(domain_);
            if (null != inetAddress) {
                isAvailable = true;
            }
            return isAvailable;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ping 是否可用
     *
     * @param domain
     * @return
     */
    private static boolean isAvailableByPing(String domain) {
        Runtime runtime = Runtime.getRuntime();
        try {
            String ip = TextUtils.isEmpty(domain) ? PING_HOST : domain;
            // Sends three packets. waitFor blocks until ping exits, and exit status 0 means
            // replies were received.
            Process p = runtime.exec("ping -c 3 " + ip);
            int status = p.waitFor();
            if (status == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            EDULog.printStackTrace(e);
            return false;
        }
    }
}
