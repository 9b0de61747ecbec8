/*
 * An event carrying image bytes; data stays null until it is set.
 */
package com.iflytek.wordcard.event

/**
 * 请求识别：data为裁剪后图片的JPEG字节
 */
class StartOcrEvent {
    var data: ByteArray? = null
}
