/*
 * Lets a component be given the current user id.
 */
package com.iflytek.edu.apm.base;

public interface IEDUNeedUserIdComponent {
    void setUserId(String userId);
}
