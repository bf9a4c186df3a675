/*
 * Holds one DownloadBus.State so activity.renderBus(state) can be passed around as a () -> Unit.
 */
package com.altavo.app

class RenderBusAction(
    private val activity: MainActivity,
    private val state: DownloadBus.State,
) : () -> Unit {

    override fun invoke() {
        activity.renderBus(state)
    }
}
