/*
 * Test receiver whose onReceive sleeps for 100 seconds on the thread that delivers the broadcast.
 * This blocks far past Android's broadcast timeouts to provoke an ANR.
 */
package com.iflytek.edu.apm.apm_sdk_flutter.test

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BroadcastANR : BroadcastReceiver() {
    companion object {
        @JvmField
        var action = "com.iflytek.edu.apm.apm_sdk_flutter.BroadcastANR"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            Thread.sleep((100 * 1000).toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
