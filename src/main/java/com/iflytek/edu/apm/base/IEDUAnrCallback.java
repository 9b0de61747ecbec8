/*
 * Lets the SDK tell the business side that an ANR has happened.
 */
package com.iflytek.edu.apm.base;

/**
 * ANR发生后通知业务方
 */
public interface IEDUAnrCallback {
    void onAppAnr();
}
