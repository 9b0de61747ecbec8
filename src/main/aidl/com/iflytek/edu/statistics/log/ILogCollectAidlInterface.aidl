// 日志服务接口：日志批量上报、场景、用户与业务信息
package com.iflytek.edu.statistics.log;

import android.os.Bundle;
import com.iflytek.edu.statistics.log.LogServiceCallback;

interface ILogCollectAidlInterface {
    void onLogV2(in Bundle logBundle, LogServiceCallback callback);
    void uploadLog();
    void setUserId(String userId);
    void startScene(String sceneName);
    void stopScene(String sceneName);
    void setGlobalExtendLogInfo(in Bundle extInfo);
    void setBusinessInfo(in Bundle bizInfo);
}
