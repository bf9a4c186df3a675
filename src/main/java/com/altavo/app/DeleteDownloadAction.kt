/*
 * Deletes one history entry by id, then posts the result to the UI as ShowDeleteStatus.
 */
package com.altavo.app

internal class DeleteDownloadAction(
    private val activity: MainActivity,
    private val entry: History.Entry
) : () -> Unit {
    override fun invoke() {
        val ok = History.delete(activity, entry.id)
        activity.ui(ShowDeleteStatus(ok, activity, entry))
    }
}
