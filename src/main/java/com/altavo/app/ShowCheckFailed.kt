/*
 * Shows a file-check failure in the error color on the activity's status view.
 */
package com.altavo.app

import android.graphics.Color

class ShowCheckFailed(
    private val activity: MainActivity,
    private val e: Throwable,
) : () -> Unit {

    override fun invoke() {
        activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
        // A null message becomes empty, and the text is capped at 300 characters.
        activity.status.text = "فشل فحص الملف: ${(e.message ?: "").take(300)}"
    }
}
