package com.iflytek.wordcard.event

/**
 * 识别结果：1 成功，0 没有识别到内容，其他 网络失败
 */
class StartOcrResult(val status: Int)
