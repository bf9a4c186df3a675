package com.altavo.app

/**
 * Process-wide holder of the current download state. Each update is stored and
 * passed on to the registered listener, if any.
 */
object DownloadBus {
    data class State(
        val running: Boolean,
        val pct: Int = 0,
        val text: String = "",
        val error: Boolean = false,
        val resumable: Boolean = false,
        val done: Boolean = false,      // a download has finished
    )

    @Volatile
    var state: State = State(false)
        private set

    @Volatile
    var listener: ((State) -> Unit)? = null

    /**
     * State is stored before the listener runs, so a listener reading state sees s. The listener
     * runs on the caller's thread.
     */
    fun update(s: State) {
        state = s
        listener?.invoke(s)
    }
}
