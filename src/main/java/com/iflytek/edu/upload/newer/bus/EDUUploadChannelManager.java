/*
 * Singleton registry that maps channel names to EDUUploadChannel instances. The Huawei channel is
 * added when the instance is built.
 */
package com.iflytek.edu.upload.newer.bus;

import com.iflytek.edu.huaweicloud.EDUHuaweiUploaderChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传通道注册表，key 为通道名（即配置中的 provider）
 */
public class EDUUploadChannelManager {

    private static final EDUUploadChannelManager sInstance = new EDUUploadChannelManager();

    /**
     * ConcurrentHashMap lets channels be registered while other threads read. The field is
     * package-private, so classes in this package can look channels up.
     */
    final Map<String, EDUUploadChannel> channels = new ConcurrentHashMap<>();

    private EDUUploadChannelManager() {
        // 华为云 OBS 通道
        registerChannel(new EDUHuaweiUploaderChannel());
    }

    public static EDUUploadChannelManager getInstance() {
        return sInstance;
    }

    public void registerChannel(EDUUploadChannel channel) {
        if (channel != null && channel.getChannelName() != null) {
            // Registering a channel under an existing name replaces the earlier one.
            channels.put(channel.getChannelName(), channel);
        }
    }
}
