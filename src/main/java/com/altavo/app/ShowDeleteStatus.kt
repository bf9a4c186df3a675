/*
 * Shows the outcome of a delete. On success it names the file in the success colour and reloads
 * history so the row goes away. On failure it names the file in the error colour.
 */
package com.altavo.app

import android.graphics.Color

internal class ShowDeleteStatus(
    private val ok: Boolean,
    private val activity: MainActivity,
    private val entry: History.Entry
) : () -> Unit {
    override fun invoke() {
        if (ok) {
            activity.status.setTextColor(Color.parseColor(UiStyle.SUCCESS))
            activity.status.text = "اتمسح ${entry.name}"
            activity.loadHistory()
        } else {
            activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
            activity.status.text = "تعذر حذف ${entry.name}"
        }
    }
}
