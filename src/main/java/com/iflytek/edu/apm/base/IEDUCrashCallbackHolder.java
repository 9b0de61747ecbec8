/*
 * Lets a component accept the IEDUCrashCallback supplying crash-time information.
 */
package com.iflytek.edu.apm.base;

public interface IEDUCrashCallbackHolder {
    void setIEDUCrashCallback(IEDUCrashCallback callback);
}
