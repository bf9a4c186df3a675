/*
 * Shows the history rows in the downloads view, linking each row's open, share and delete
 * callbacks back to the activity.
 */
package com.altavo.app

internal class ShowDownloadsAction(
    private val activity: MainActivity,
    private val rows: List<History.Entry>
) : () -> Unit {
    override fun invoke() {
        activity.downloadsUi.show(
            rows,
            OpenDownloadAction(activity),
            ShareDownloadAction(activity),
            ConfirmDeleteAction(activity)
        )
    }
}
