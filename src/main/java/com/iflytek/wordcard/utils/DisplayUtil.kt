package com.iflytek.wordcard.utils

import android.content.res.Resources

/**
 * dp转px，按系统屏幕密度
 */
fun dp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + if (dp < 0) -0.5f else 0.5f).toInt()
