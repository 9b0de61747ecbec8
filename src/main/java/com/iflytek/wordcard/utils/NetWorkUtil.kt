/*
 * Reports whether the device has a network connection by passing the context to EDUUploadUtils.
 */
package com.iflytek.wordcard.utils

import android.content.Context
import com.iflytek.edu.upload.utils.EDUUploadUtils

object NetWorkUtil {

    fun isNetworkConnected(context: Context): Boolean = EDUUploadUtils.isNetworkConnected(context)
}
