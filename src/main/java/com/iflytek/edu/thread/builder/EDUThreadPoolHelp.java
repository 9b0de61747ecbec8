/*
 * Hands out shared executors keyed by kind and name. Builder chooses single or cached, name sets
 * the thread prefix, and builder() returns the executor stored in a static map, creating it on the
 * first request. Threads come from NamedFactory as daemon threads, numbered within each pool.
 */
package com.iflytek.edu.thread.builder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能描述：线程池构建帮助类
 * 同一类型、同一名称的线程池只创建一次，因此同名单线程池中的任务按提交顺序执行。
 */
public class EDUThreadPoolHelp {

    private static final String DEFAULT_NAME = "EDUThreadPool";

    /**
     * Keys take the form "single-<name>" or "cached-<name>", so a single pool and a cached pool
     * with the same name are separate executors.
     */
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private EDUThreadPoolHelp() {
    }

    public static class Builder {
        private final boolean mSingle;
        /**
         * Stays DEFAULT_NAME if name() is never called or is given null or an empty string.
         */
        private String mName = DEFAULT_NAME;

        private Builder(boolean single) {
            mSingle = single;
        }

        /**
         * 可缓存线程池
         */
        public static Builder cached() {
            return new Builder(false);
        }

        /**
         * 单线程线程池
         */
        public static Builder single() {
            return new Builder(true);
        }

        public Builder name(String name) {
            if (name != null && !name.isEmpty()) {
                mName = name;
            }
            return this;
        }

        public ExecutorService builder() {
            // Example: Builder.single().name("log") gives the key "single-log", and a second
            // request with the same settings returns the same executor.
            final String key = (mSingle ? "single-" : "cached-") + mName;
            // computeIfAbsent on the ConcurrentHashMap creates the executor at most once per key,
            // even when threads race.
            return POOLS.computeIfAbsent(key, k -> mSingle
                    ? Executors.newSingleThreadExecutor(new NamedFactory(mName))
                    : Executors.newCachedThreadPool(new NamedFactory(mName)));
        }
    }

    private static class NamedFactory implements ThreadFactory {
        private final String mName;
        /**
         * Each factory counts on its own, so thread names run name-1, name-2 and so on within each
         * pool.
         */
        private final AtomicInteger mCount = new AtomicInteger();

        NamedFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, mName + "-" + mCount.incrementAndGet());
            // 不阻止进程退出
            thread.setDaemon(true);
            return thread;
        }
    }
}
