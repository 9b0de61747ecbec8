/*
 * Shows a live preview from the camera opened when the view is built, and turns one still shot
 * into a bitmap for the caller. The preview starts once the surface exists. takePicture stores the
 * target size and callback in fields, and onPictureTaken reads them when the camera calls back; a
 * second call before the first shot returns replaces them. destroy releases the camera and
 * detaches the view, after which the fields are null and the camera calls on this view do nothing.
 */
package com.iflytek.wordcard.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

/**
 * 相机预览：创建时打开后置相机，Surface就绪后开始预览
 */
class CameraPreview(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Camera.PictureCallback {

    /**
     * Null when opening failed or after destroy. Each use of this field goes through ?., so with
     * no camera those calls are skipped.
     */
    var cameraInstance: Camera? = openCamera()
        private set

    private var pictureWidth = 0
    private var pictureHeight = 0
    private var pictureCallback: ((ByteArray, Bitmap) -> Unit)? = null

    init {
        holder.addCallback(this)
    }

    /**
     * Any failure, such as the camera already being in use, is printed and becomes null instead of
     * being thrown from the constructor.
     */
    private fun openCamera(): Camera? = try {
        Camera.open()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            cameraInstance?.setPreviewDisplay(holder)
            // The preview starts only once the surface exists, because setPreviewDisplay needs a
            // live surface holder.
            cameraInstance?.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    /**
     * 拍照：得到的照片按相机方向转正、缩放到预览框大小后交给callback（在相机回调线程）
     */
    fun takePicture(context: Context, width: Int, height: Int, callback: (ByteArray, Bitmap) -> Unit) {
        pictureWidth = width
        pictureHeight = height
        pictureCallback = callback
        cameraInstance?.takePicture(null, null, this)
    }

    /**
     * 相机返回的JPEG；解不出图片时丢弃并重新开始预览，界面停在拍照状态
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        // A picture that arrives with no pending callback, for example after destroy, is ignored.
        val callback = pictureCallback ?: return
        val decoded = if (data == null) null else BitmapFactory.decodeByteArray(data, 0, data.size)
        if (decoded == null) {
            // The callback is kept on failure, so the next successful shot still reaches it.
            camera?.startPreview()
            return
        }
        // The callback is cleared before it is used, so one takePicture call delivers at most one
        // bitmap.
        pictureCallback = null
        val info = Camera.CameraInfo()
        // The bitmap is rotated by the sensor orientation of camera id 0. For example, 90 turns a
        // 4000x3000 JPEG into a 3000x4000 bitmap.
        Camera.getCameraInfo(0, info)
        val matrix = Matrix().apply { postRotate(info.orientation.toFloat()) }
        var bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // A zero or negative width or height keeps the rotated bitmap at full size. Otherwise the
        // bitmap is stretched to exactly width x height, without keeping its aspect ratio.
        if (pictureWidth > 0 && pictureHeight > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, pictureWidth, pictureHeight, true)
        }
        // The JPEG bytes are passed on unrotated, next to the transformed bitmap. data cannot be
        // null here, because decoding it succeeded.
        callback(data!!, bitmap)
    }

    /**
     * 释放相机并从父布局移除，避免onResume再加预览时叠在旧预览上
     */
    fun destroy() {
        cameraInstance?.let {
            // The preview is stopped before the camera is released, and the field is then set to
            // null because a released Camera cannot be used again.
            it.stopPreview()
            it.release()
        }
        cameraInstance = null
        pictureCallback = null
        (parent as? ViewGroup)?.removeView(this)
    }
}
