/*
 * Passes string events to the UI through a shared flow that keeps no past events, so a collector
 * sees only what is emitted after it starts collecting.
 */
package il.co.dalrevik.driver

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * One-way events into the UI, carried as plain strings.
 */
object AppEvents {

    const val STATUS = "status"
    const val CONFIG = "config"
    const val STATE = "state"
    const val LOGOUT = "logout"
    const val RESTART = "restart"

    private val _flow = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val flow: SharedFlow<String> = _flow

    fun emit(e: String) {
        // The result of tryEmit is ignored, so an event is dropped when slow collectors have
        // filled all 16 buffer slots.
        _flow.tryEmit(e)
    }
}
