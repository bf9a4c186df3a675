/*
 * Reports the outcome of a bulk save on the activity's status view, in the success color when
 * every entry was saved and in the warning color otherwise.
 */
package com.altavo.app

import android.graphics.Color

class SaveAllResultStatus(
    private val done: Int,
    private val list: List<Statuses.Entry>,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        // For example, done 3 with list.size 5 gives the warning text with both counts, while an
        // empty list with done 0 counts as full success.
        if (done == list.size) {
            activity.status.setTextColor(Color.parseColor(UiStyle.SUCCESS))
            activity.status.text = "اتحفظت كل الحالات ($done) في المعرض."
        } else {
            activity.status.setTextColor(Color.parseColor(UiStyle.WARN))
            activity.status.text = "اتحفظت $done من ${list.size} حالة — الباقي تعذر حفظه."
        }
    }
}
