/*
 * Turns the analyze button back on, the same way EnableAnalyze does.
 */
package com.altavo.app

internal class EnableAnalyzeAfterPlaylist(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.analyze.isEnabled = true
    }
}
