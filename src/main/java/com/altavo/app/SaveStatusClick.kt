/*
 * Binds a tree Uri and one entry so that invoking it, as a card's click action, calls
 * activity.saveStatus.
 */
package com.altavo.app

import android.net.Uri

class SaveStatusClick(
    private val activity: MainActivity,
    private val tree: Uri,
    private val entry: Statuses.Entry,
) : () -> Unit {

    override fun invoke() {
        activity.saveStatus(tree, entry)
    }
}
