/*
 * Shrinks bitmaps so their longer side fits a limit while keeping proportions, and encodes bitmaps
 * as JPEG byte arrays.
 */
package com.iflytek.wordcard.camera

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtil {

    /**
     * 等比缩放，使长边不超过maxSide
     */
    fun zoomImg(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        if (longSide <= maxSide) {
            // A bitmap already within the limit is returned as the same object, not as a copy.
            return bitmap
        }
        // For example, 4000x3000 with maxSide 1000 gives a scale of 0.25 and a 1000x750 result.
        // Each side is truncated by toInt but kept at least 1.
        val scale = maxSide.toFloat() / longSide
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()),
                maxOf(1, (bitmap.height * scale).toInt()), true)
    }

    /**
     * 按quality压成JPEG字节
     */
    fun compressImage(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
