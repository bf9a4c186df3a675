/*
 * Switches activity.uiRoot's status area to its empty state through showStatusEmpty, with a fixed
 * folder-selection message.
 */
package com.altavo.app

class ShowUnreadableFolderEmpty(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        showStatusEmpty(
            activity.uiRoot,
            "مقدرتش أقرا فولدر الحالات من الاختيار ده. جرّب تختار فولدر Media اللي جواه .Statuses، أو فولدر .Statuses نفسه لو ظاهر.",
        )
    }
}
