/*
 * Checks internet reachability by resolving a host name, and if that fails, by running the system
 * ping command against the host. The probe host defaults to a fixed public host and can be
 * replaced through setPingHost. Both checks block the calling thread while they wait on the
 * network.
 */
package com.iflytek.edu.apm.base.utils;

import android.text.TextUtils;

import java.net.InetAddress;

/**
 * des: 网络相关工具类
 */

public final class NetworkUtils {

    private static final String PING_HOST = "www.baidu.com";

    /**
     * volatile, so a host set on one thread is seen by probes running on others.
     */
    private static volatile String sPingHost = PING_HOST;

    private NetworkUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 设置连通性探测的主机，为空时恢复默认
     */
    public static void setPingHost(String host) {
        // A null or empty host restores the default.
        sPingHost = TextUtils.isEmpty(host) ? PING_HOST : host;
    }

    public static boolean isAvailable() {
        // Ping runs only when the DNS lookup fails, because || short-circuits.
        return isAvailableByDns(null) || isAvailableByPing(null);
    }

    /**
     * 判断是否有可用的网络
     *
     * @param domain
     * @return
     */
    public static boolean isAvailableByDns(final String domain) {
        String host = domain;
        if (TextUtils.isEmpty(host)) {
            host = sPingHost;
        }
        try {
            boolean isAvailable = false;
            // Any failure, including an unknown host, lands in the catch and gives false.
            InetAddress inetAddress = InetAddress.getByName(host);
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
            String ip = TextUtils.isEmpty(domain) ? sPingHost : domain;
            // Sends three echo requests and waits for the process to exit. Exit status 0 means at
            // least one reply came back.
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
