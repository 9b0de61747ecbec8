/*
 * A dialog without a title bar. It sets its layout in onCreate and closes itself when the
 * noContentOk view is clicked.
 */
package com.iflytek.wordcard.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.iflytek.wordcard.R

/**
 * 没有识别到内容的提示框，点“知道了”关闭
 */
class CameraPickerNoContentDialog(context: Context) : Dialog(context) {

    init {
        // Window features must be requested before content is set, which is why this is done in
        // init, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.composition_dialog_no_content)
        findViewById<android.view.View>(R.id.noContentOk).setOnClickListener { dismiss() }
    }
}
