/*
 * Gives the log printer the device id, read from EDUDevice on each call using the context held by
 * APMCore.
 */
package com.iflytek.edu.statistics.log.logprinter;

import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.elpmobile.apm.udid.EDUDevice;

/**
 * 为打印器提供设备ID（udid）
 */
public class DefLogPrintSupporter implements IEDULogPrinter.ILogPrintSupporter {

    @Override
    public String getDeviceId() {
        return EDUDevice.getUdid(APMCore.getContext());
    }
}
