/*
 * Lazily created singleton config manager whose reset does nothing, so a config update carrying
 * the init flag leaves it unchanged.
 */
package com.iflytek.edu.log.agent.config;

public class EDUAgentConfigManager extends EDUBaseConfigManager {

    private static final String TAG = "EDUAgentConfigManager";

    private static EDUAgentConfigManager INSTANCE;

    private EDUAgentConfigManager() {}

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static EDUAgentConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EDUAgentConfigManager();
        }
        return INSTANCE;
    }

    @Override
    public void reset() {

    }
}
