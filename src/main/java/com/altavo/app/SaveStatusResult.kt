/*
 * Shows the result of saving one status entry on the activity's status view, using the success or
 * error color.
 */
package com.altavo.app

import android.graphics.Color

class SaveStatusResult(
    private val ok: Boolean,
    private val activity: MainActivity,
    private val entry: Statuses.Entry,
) : () -> Unit {

    override fun invoke() {
        if (ok) {
            activity.status.setTextColor(Color.parseColor(UiStyle.SUCCESS))
            activity.status.text = "اتحفظت في المعرض: ${entry.name}"
            // Only on success is SavedMarks.mark(name, size) added and the whole set stored back
            // under savedStatusMarks. Failure leaves prefs untouched.
            val saved = activity.savedStatusMarks()
            saved.add(SavedMarks.mark(entry.name, entry.size))
            activity.prefs.edit().putStringSet("savedStatusMarks", saved).apply()
        } else {
            activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
            activity.status.text = "تعذر حفظ ${entry.name}"
        }
    }
}
