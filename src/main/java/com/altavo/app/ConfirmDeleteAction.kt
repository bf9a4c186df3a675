/*
 * Row callback that sends a delete request to the activity's confirmation step.
 */
package com.altavo.app

internal class ConfirmDeleteAction(private val activity: MainActivity) : (History.Entry) -> Unit {
    override fun invoke(entry: History.Entry) {
        activity.confirmDeleteDownload(entry)
    }
}
