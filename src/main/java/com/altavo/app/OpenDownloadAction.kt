/*
 * Row callback that asks the activity to open the download.
 */
package com.altavo.app

internal class OpenDownloadAction(private val activity: MainActivity) : (History.Entry) -> Unit {
    override fun invoke(entry: History.Entry) {
        activity.openDownload(entry)
    }
}
