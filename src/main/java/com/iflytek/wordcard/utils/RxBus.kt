/*
 * A process-wide publish/subscribe bus. postEvent pushes any object into one serialized
 * PublishSubject, and ofEventType gives an Observable of only the events of one class.
 */
package com.iflytek.wordcard.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * 进程内事件总线
 */
class RxBus private constructor() {

    /**
     * toSerialized lets several threads post at once. A PublishSubject replays nothing, so
     * subscribers see only later events.
     */
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun postEvent(event: Any) {
        bus.onNext(event)
    }

    fun <T> ofEventType(eventType: Class<T>): Observable<T> = bus.ofType(eventType)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance(): RxBus = instance
    }
}
