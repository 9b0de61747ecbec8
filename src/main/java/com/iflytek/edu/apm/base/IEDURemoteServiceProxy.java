/*
 * Proxy to the remote log service. It sets or removes a single connection listener and passes the
 * user id, shared and per-app extension info, and scene start and stop.
 */
package com.iflytek.edu.apm.base;

import java.util.Map;

/**
 * 远程日志服务代理
 */
public interface IEDURemoteServiceProxy {
    void setServiceConnectionListener(IEDUServiceListener listener);

    void removeServiceConnectionListener();

    void setUserId(String userId);

    void setBusinessInfo(Map<String, String> commonExtInfo);

    void setGlobalExtendLogInfo(Map<String, String> perAppExtInfo);

    void startScene(String scene);

    void stopScene(String scene);
}
