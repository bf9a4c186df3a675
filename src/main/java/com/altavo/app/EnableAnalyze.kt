/*
 * Turns the analyze button back on so another analysis can start.
 */
package com.altavo.app

internal class EnableAnalyze(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.analyze.isEnabled = true
    }
}
