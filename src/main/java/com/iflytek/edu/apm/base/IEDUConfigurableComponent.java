/*
 * Lets a component receive strategy configuration as a key-to-value map.
 */
package com.iflytek.edu.apm.base;

import java.util.Map;

/**
 * 可接收策略配置的组件
 */
public interface IEDUConfigurableComponent {
    void setConfig(Map<String, Object> config);
}
