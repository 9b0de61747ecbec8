/*
 * Test service whose onCreate blocks the main thread for 30 seconds to simulate a slow service
 * start.
 */
package com.iflytek.edu.apm.apm_sdk_flutter.test

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MyService : Service() {
    override fun onCreate() {
        super.onCreate()
        try {
            Thread.sleep((30 * 1000).toLong())
        } catch (e: InterruptedException) {
            // Interruption is rethrown unchecked, so onCreate fails.
            throw RuntimeException(e)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }
}
