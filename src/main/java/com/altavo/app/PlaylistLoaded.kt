/*
 * Handles a finished playlist read. An empty list gives an error that points the user to
 * single-link analysis, and a non-empty list clears the status and opens the picker dialog.
 */
package com.altavo.app

import android.graphics.Color

internal class PlaylistLoaded(
    private val items: List<Playlist.Item>,
    private val activity: MainActivity,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        if (items.isEmpty()) {
            activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
            activity.status.text = "مفيش فيديوهات قدرت أقراها من الرابط ده. لو هو فيديو واحد استخدم «تحليل الرابط»."
        } else {
            activity.status.text = ""
            activity.showPlaylistDialog(title, items)
        }
    }
}
