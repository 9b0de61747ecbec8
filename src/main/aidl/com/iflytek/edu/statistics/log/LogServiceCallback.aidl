// 日志服务回调：上报结果
package com.iflytek.edu.statistics.log;

interface LogServiceCallback {
    void onSuccess(String param);
    void onFailure(int code, String msg);
}
