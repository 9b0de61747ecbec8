/*
 * Runs a single screen where the user takes a photo through a live camera preview or picks one
 * from the gallery, then rotates and crops it before sending it off for OCR. Clicks switch between
 * a capture layout and a confirm layout holding the crop view. Confirming crops, scales and
 * compresses the image and posts a StartOcrEvent on RxBus. A StartOcrResult arriving on the same
 * bus then closes the screen or restores the confirm layout. The camera preview is torn down in
 * onPause and rebuilt in onResume, and the flash flag is reset with it.
 */
package com.iflytek.wordcard

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.iflytek.wordcard.camera.CameraPreview
import com.iflytek.wordcard.camera.CameraSetting
import com.iflytek.wordcard.camera.ImageUtil
import com.iflytek.wordcard.event.StartOcrEvent
import com.iflytek.wordcard.event.StartOcrResult
import com.iflytek.wordcard.utils.dp2px
import com.iflytek.wordcard.utils.NetWorkUtil
import com.iflytek.wordcard.utils.RxBus
import com.iflytek.wordcard.view.CameraPickerNoContentDialog
import com.iflytek.wordcard.view.YytToast
import com.linchaolong.android.imagepicker.cropper.CropImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class CameraPickerActivity : Activity(), View.OnClickListener {

    private var mPreview: CameraPreview? = null
    /**
     * Mirrors whether the torch was last switched on; only flashOn(), flashOff() and onPause
     * change it, and the flash button toggles on it.
     */
    private var flashOn = false

    private val STATUS_TAKE = 0
    private val STATUS_TAKE_DONE = 1
    private val STATUS_ANALYS = 2

    /**
     * Written by showTakeLayout, showDoneLayout and onDestroy as the screen moves between
     * capturing and confirming.
     */
    private var currentStatus = STATUS_TAKE
    /**
     * Holds the StartOcrResult subscription made in initListener so that onDestroy can dispose it.
     */
    private val compositeDisposable = CompositeDisposable()

    //相册应用的返回值
    private val REQUEST_CODE_PICK_IMAGE: Int = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.composition_activity_camera)
        initView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    private fun initView() {
        //返回
        findViewById<ImageView>(R.id.backIcon).setOnClickListener { finish() }
        //拍照按钮
        findViewById<ImageView>(R.id.cameraTakeBtn).setOnClickListener(this)
        //重拍按钮
        findViewById<ImageView>(R.id.takeDoneRePlayBtn).setOnClickListener(this)
        //旋转按钮
        findViewById<ImageView>(R.id.imgRotate).setOnClickListener(this)
        //确认/查询按钮
        findViewById<ImageView>(R.id.takeDoneSureBtn).setOnClickListener(this)

        findViewById<ImageView>(R.id.flash_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_btn).setOnClickListener(this)

        // On first start the order is onCreate, initView, initCamera, and then onResume, which
        // skips initCamera because mPreview is already set; if the preview constructor threw,
        // mPreview stays null and onResume retries it.
        this.initCamera()
        this.initListener()
    }

    private fun initListener() {
        // Results are observed on the main thread because every branch changes views. Status 1
        // closes the screen, status 0 shows the no-content dialog and restores the confirm layout,
        // and any other status restores it with the no-network toast.
        compositeDisposable.add(RxBus.getInstance().ofEventType(StartOcrResult::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: StartOcrResult ->
                    if (result.status == 1) {
                        finish()
                    } else {
                        // ocr 失败
                        if (result.status == 0) {
                            showDialog()
                            ocrFailed()
                        } else {
                            ocrFailed()
                            YytToast.toastTop(
                                    applicationContext, "好像没有网咯哦", null, dp2px(99), Toast.LENGTH_SHORT
                            )
                        }
                    }
                })
    }

    private fun initCamera() {
        try {
            mPreview = CameraPreview(this)
            findViewById<FrameLayout>(R.id.cameraFrame).addView(mPreview)
            // The camera instance is handed to CameraSetting before CameraSetting.init() runs.
            CameraSetting.passCamera(mPreview?.cameraInstance)
            CameraSetting.init()
        } catch (e: Exception) {
            // Failures are only logged; with mPreview null, the take, retake and flash actions do
            // nothing through their safe calls.
            e.printStackTrace()
        }
    }


    override fun onPause() {
        super.onPause()
        // The preview is destroyed and nulled here so that onResume builds a new one.
        mPreview?.destroy()
        mPreview = null

        // The icon and flag go back to off, so the next press of the flash button calls flashOn().
        findViewById<ImageView>(R.id.flash_btn).setImageResource(R.mipmap.composition_flash_off)
        flashOn = false
    }

    override fun onResume() {
        super.onResume()
        if (mPreview == null) {
            //onPause 时已销毁预览，这里需要重新初始化，否则再次进来的时候就不会显示
            initCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        currentStatus = STATUS_TAKE


        compositeDisposable.dispose()
    }

    override fun onClick(v: View?) {
        try {
            when (v?.id) {
                R.id.cameraTakeBtn -> {
                    // The frame's current width and height are passed in. The callback switches to
                    // the UI thread to change views, and it skips that when the activity is
                    // finishing.
                    mPreview?.takePicture(applicationContext,
                            findViewById<FrameLayout>(R.id.cameraFrame).width,
                            findViewById<FrameLayout>(R.id.cameraFrame).height
                    ) { _, bitmap ->
                        if (!isFinishing) {
                            this.runOnUiThread {
                                showDoneLayout()
                                findViewById<CropImageView>(R.id.takeImg).setImageBitmap(bitmap)
                            }
                        }
                    }
                }



                R.id.takeDoneRePlayBtn -> {
                    //重拍
                    this.showTakeLayout()
                    // The Camera API stops the preview after takePicture, so a retake must restart
                    // it before the next shot.
                    mPreview?.cameraInstance?.startPreview()
                }

                R.id.imgRotate -> {
                    //逆时针旋转90°
                    try {
                        // Each press turns the image 90° counter-clockwise, so four presses bring
                        // it back to where it started.
                        findViewById<CropImageView>(R.id.takeImg).rotateImage(-90)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                R.id.takeDoneSureBtn -> {
                    // Offline, the crop is never started and the confirm layout stays up with a
                    // toast.
                    if (NetWorkUtil.isNetworkConnected(applicationContext)) {
                        //查询
                        this.startOcr()
                    } else {
                        YytToast.toastTop(applicationContext, "好像没有网咯哦", null, dp2px(99), Toast.LENGTH_SHORT)
                    }
                }

                // 闪光灯按钮
                R.id.flash_btn -> {
                    if (flashOn) {
                        flashOff()
                    } else {
                        flashOn()
                    }
                }

                R.id.img_btn -> {
                    // The picked image comes back in onActivityResult under
                    // REQUEST_CODE_PICK_IMAGE.
                    val intent = Intent(Intent.ACTION_PICK).apply {
                        type = "image/*"
                    }
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startOcr() {
        // The loading view replaces the confirm bar until ocrFailed() runs or initListener gets a
        // result.
        this.showLoading()
        // The listener is set before getCroppedImageAsync so the crop result cannot be missed. A
        // null bitmap posts no event and shows the confirm layout again.
        findViewById<CropImageView>(R.id.takeImg).setOnCropImageCompleteListener { _, result ->
            try {
                if (null != result.bitmap) {
                    try {
                        // The cropped bitmap goes through ImageUtil.zoomImg with 480 and then
                        // compressImage with 100, and the returned data becomes the event payload.
                        val bitmap = ImageUtil.zoomImg(result.bitmap, 480) //压缩
                        val data = ImageUtil.compressImage(bitmap, 100)

                        // After posting, the loading view stays up until a StartOcrResult reaches
                        // initListener.
                        RxBus.getInstance().postEvent(
                                StartOcrEvent().apply { this.data = data }
                        )
                    } catch (e: Exception) {
                        // Any failure while scaling or compressing brings the confirm layout back
                        // so the user can try again.
                        this.ocrFailed()
                        e.printStackTrace()
                    }
                } else {
                    this.ocrFailed()
                }
            } catch (e: Exception) {
                this.ocrFailed()
                e.printStackTrace()
            }
        }
        findViewById<CropImageView>(R.id.takeImg).getCroppedImageAsync()
    }


    fun showLoading() {
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.takeDoneLayout).visibility = View.GONE
    }

    /**
     * Undoes showLoading so the same photo can be retried or retaken.
     */
    fun ocrFailed() {
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.takeDoneLayout).visibility = View.VISIBLE
    }

    /**
     * 拍照结束
     */
    fun showDoneLayout() {
        // Hides every capture control, including the live preview frame, and shows the crop view
        // with the confirm bar.
        findViewById<RelativeLayout>(R.id.gridLineLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.backIcon).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.noticeText).visibility = View.GONE

        // 隐藏闪光灯按钮
        findViewById<ImageView>(R.id.flash_btn).visibility = View.GONE
        findViewById<ImageView>(R.id.img_btn).visibility = View.GONE

        findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.GONE
        findViewById<ImageView>(R.id.cameraTakeBtn).visibility = View.GONE

        findViewById<CropImageView>(R.id.takeImg).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.takeDoneLayout).visibility = View.VISIBLE

        currentStatus = STATUS_TAKE_DONE
    }

    /**
     * 开始拍照
     */
    fun showTakeLayout() {
        // Reverses showDoneLayout exactly, view for view, and hides the crop view again.
        findViewById<RelativeLayout>(R.id.gridLineLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.backIcon).visibility = View.VISIBLE

        // 显示闪光灯按钮
        findViewById<ImageView>(R.id.flash_btn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_btn).visibility = View.VISIBLE

        findViewById<TextView>(R.id.noticeText).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.cameraTakeBtn).visibility = View.VISIBLE

        findViewById<CropImageView>(R.id.takeImg).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.takeDoneLayout).visibility = View.GONE

        currentStatus = STATUS_TAKE
    }

    /**
     * 开灯
     */
    fun flashOn() {
        try {
            // The parameters are read, changed and written back. With no preview or camera they
            // are null and nothing changes, so the flag and icon stay as they were.
            val param = mPreview?.cameraInstance?.parameters
            if (param != null) {
                // Torch mode keeps the light on all the time, not only when a photo is taken.
                param.flashMode = Camera.Parameters.FLASH_MODE_TORCH // 开灯
                mPreview?.cameraInstance?.parameters = param
                findViewById<ImageView>(R.id.flash_btn).setImageResource(R.mipmap.composition_flash_on)
                flashOn = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 关灯
     */
    fun flashOff() {
        try {
            val param = mPreview?.cameraInstance?.parameters
            if (param != null) {
                // This is the same read, change and write as in flashOn(), but it turns the light
                // off and resets the flag and icon.
                param.flashMode = Camera.Parameters.FLASH_MODE_OFF // 关灯
                mPreview?.cameraInstance?.parameters = param
                findViewById<ImageView>(R.id.flash_btn).setImageResource(R.mipmap.composition_flash_off)
                flashOn = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDialog() {
        val dialog = CameraPickerNoContentDialog(this)
        val window = dialog.window
        window?.setGravity(Gravity.CENTER)
        val lp = window?.attributes
        // With CENTER gravity, y is an offset from the center, so the negative value lifts the
        // dialog 20dp above the middle.
        lp?.y = dp2px(-20)
        window?.attributes = lp
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks, other request codes and results without data are ignored.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            val uri = data.data

            uri?.let {
                // The listener is set before setImageUriAsync so that the completion cannot be
                // missed. On success the confirm layout is shown; on error the capture layout
                // stays and a failure toast appears.
                findViewById<CropImageView>(R.id.takeImg).setOnSetImageUriCompleteListener { _, _, error ->
                    if (null == error) {
                        // 拿到图片
                        if (!isFinishing) {
                            this.runOnUiThread { showDoneLayout() }
                        }
                    } else {
                        if (!isFinishing) {
                            this.runOnUiThread {
                                YytToast.toastTop(applicationContext, "获取失败", null, dp2px(99), Toast.LENGTH_SHORT)
                            }
                        }
                    }
                }
                // The image loads in the background, and only the listener above switches the
                // layout once it is done.
                findViewById<CropImageView>(R.id.takeImg).setImageUriAsync(uri)
            }
        }
    }
}
