/*
 * Sets only the status text; the color stays whatever an earlier action set.
 */
package com.altavo.app

class ShowReadyStatus(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.status.text = "جاهز"
    }
}
