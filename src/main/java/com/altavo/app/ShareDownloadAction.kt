/*
 * Row callback that asks the activity to share the download.
 */
package com.altavo.app

internal class ShareDownloadAction(private val activity: MainActivity) : (History.Entry) -> Unit {
    override fun invoke(entry: History.Entry) {
        activity.shareDownload(entry)
    }
}
