/*
 * Shows a toast near the top of the screen, centred across it. When an icon is given, the toast
 * uses a plain TextView with the icon on its left.
 */
package com.iflytek.wordcard.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

object YytToast {

    /**
     * 屏幕顶部的提示，yOffset为距顶部的距离；icon不为空时显示在文字左边
     */
    fun toastTop(context: Context, text: String, icon: Drawable?, yOffset: Int, duration: Int) {
        val toast = Toast.makeText(context, text, duration)
        if (icon != null) {
            // Toast.setView is deprecated. Without an icon the toast keeps its standard look.
            @Suppress("DEPRECATION")
            toast.view = TextView(context).apply {
                this.text = text
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            }
        }
        // With Gravity.TOP, yOffset is measured down from the top edge.
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, yOffset)
        toast.show()
    }
}
