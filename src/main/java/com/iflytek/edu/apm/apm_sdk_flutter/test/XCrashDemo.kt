/*
 * Test helper that only calls KCrash.testNativeCrash with false.
 */
package com.iflytek.edu.apm.apm_sdk_flutter.test

import android.content.Context
import com.iflytek.edu.apm.crash.commen.kcrash.KCrash

object XCrashDemo {
    fun getXCrash(context: Context?) {
        KCrash.testNativeCrash(false)
    }
}
