/*
 * Reports a failed playlist read in the status line, coloured as an error.
 */
package com.altavo.app

import android.graphics.Color
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaylistFailure(
    private val activity: MainActivity,
    private val timedOut: AtomicBoolean,
    private val e: Throwable
) : () -> Unit {
    override fun invoke() {
        activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
        // When the watchdog set timedOut, the fixed timeout message replaces friendly(e).
        activity.status.text = if (timedOut.get()) {
            "قراءة القائمة خدت أكتر من دقيقتين واتلغت."
        } else {
            activity.friendly(e)
        }
    }
}
