/*
 * Saves every entry to the gallery under tree, one at a time, so a throw on one entry only skips
 * it. The marks of the saved entries are then merged into the set from savedStatusMarks() and
 * stored under savedStatusMarks. Finally SaveAllResultStatus is handed to activity.ui.
 */
package com.altavo.app

import android.net.Uri

class SaveAllStatusesAction(
    private val list: List<Statuses.Entry>,
    private val activity: MainActivity,
    private val tree: Uri,
) : () -> Unit {

    override fun invoke() {
        var done = 0
        val succeeded = ArrayList<Statuses.Entry>()
        for (e in list) {
            try {
                Statuses.saveToGallery(activity, tree, e)
                // done always equals succeeded.size; it is kept separately only to pass to the
                // result action.
                done++
                succeeded.add(e)
            } catch (ex: Throwable) {
                /* keep going with the rest */
            }
        }
        // Record the marks of all saved entries in a single prefs write.
        if (succeeded.isNotEmpty()) {
            // The set is fetched after the loop, so it includes marks saved before this run, and
            // it is written back whole.
            val saved = activity.savedStatusMarks()
            for (e in succeeded) {
                saved.add(SavedMarks.mark(e.name, e.size))
            }
            activity.prefs.edit().putStringSet("savedStatusMarks", saved).apply()
        }
        // The full list goes along with done so the message can compare the success count against
        // the total.
        activity.ui(SaveAllResultStatus(done, list, activity))
    }
}
