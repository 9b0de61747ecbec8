/*
 * Lets a component accept the IEDUAnrCallback to call on an ANR.
 */
package com.iflytek.edu.apm.base;

public interface IEDUAnrCallbackHolder {
    void setIEDUAnrCallback(IEDUAnrCallback callback);
}
