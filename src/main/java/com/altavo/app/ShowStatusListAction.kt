/*
 * Shows the status list in uiRoot and rebuilds statusRow with one card per entry, in thumbs order,
 * each with its thumbnail, which may be null.
 */
package com.altavo.app

import android.graphics.Bitmap
import android.net.Uri

class ShowStatusListAction(
    private val activity: MainActivity,
    private val thumbs: List<Pair<Statuses.Entry, Bitmap?>>,
    private val tree: Uri,
) : () -> Unit {

    override fun invoke() {
        showStatusList(activity.uiRoot)
        // Clearing first keeps repeated invocations from stacking duplicate cards.
        activity.uiRoot.statusRow.removeAllViews()
        for ((entry, thumb) in thumbs) {
            // Any mime starting with "video/" gets the first label; everything else, including an
            // empty mime, gets the second.
            addStatusCard(
                activity.uiRoot, thumb, entry.name,
                if (entry.mime.startsWith("video/")) "فيديو" else "صورة",
                SaveStatusClick(activity, tree, entry),
            )
        }
    }
}
