/*
 * Shares one compact and one pretty-printing Gson instance; a built Gson is thread-safe, so both
 * can be reused from any thread.
 */
package com.iflytek.edu.apm.base.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 共享的Gson实例
 */
public class UtilCore {

    private static final Gson GSON = new Gson();

    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private UtilCore() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson getPrettyGson() {
        return PRETTY_GSON;
    }
}
