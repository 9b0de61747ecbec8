/*
 * Holds one camera handed in through passCamera. init then sets its display orientation from
 * camera 0's sensor orientation, sets JPEG pictures, and turns on continuous-picture focus where
 * supported; until a camera is passed, init does nothing.
 */
package com.iflytek.wordcard.camera

import android.hardware.Camera

/**
 * 相机参数：竖屏预览、JPEG照片、支持时连续对焦
 */
object CameraSetting {

    private var camera: Camera? = null

    fun passCamera(camera: Camera?) {
        this.camera = camera
    }

    fun init() {
        val camera = camera ?: return
        camera.setDisplayOrientation(Camera.CameraInfo().also { Camera.getCameraInfo(0, it) }.orientation)
        val params = camera.parameters
        params.pictureFormat = android.graphics.ImageFormat.JPEG
        // supportedFocusModes may be null, and the == true check treats that case as unsupported.
        if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        // The Parameters object is a copy, so the changes take effect only when it is assigned
        // back.
        camera.parameters = params
    }
}
