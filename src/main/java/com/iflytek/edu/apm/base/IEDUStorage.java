/*
 * Takes global extension info for logs as a Bundle.
 */
package com.iflytek.edu.apm.base;

import android.os.Bundle;

public interface IEDUStorage {
    void setGlobalExtendLogInfo(Bundle globalInfo);
}
