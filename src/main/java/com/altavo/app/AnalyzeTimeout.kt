/*
 * Watchdog that sleeps for ANALYZE_TIMEOUT_MS, then cancels the engine's current job unless
 * finished was already set.
 */
package com.altavo.app

import java.util.concurrent.atomic.AtomicBoolean

internal class AnalyzeTimeout(
    private val finished: AtomicBoolean,
    private val timedOut: AtomicBoolean,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        Thread.sleep(MainActivity.ANALYZE_TIMEOUT_MS)
        // timedOut is set before cancelling, so a failure raised by the cancel reads as a timeout.
        if (finished.compareAndSet(false, true)) {
            timedOut.set(true)
            activity.engine.cancelCurrent()
        }
    }
}
