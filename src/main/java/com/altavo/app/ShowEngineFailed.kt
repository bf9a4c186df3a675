/*
 * Shows e.message in the error color on the activity's status view, with no trimming or length
 * cap.
 */
package com.altavo.app

import android.graphics.Color

class ShowEngineFailed(
    private val activity: MainActivity,
    private val e: Exception,
) : () -> Unit {

    override fun invoke() {
        activity.status.setTextColor(Color.parseColor(UiStyle.ERROR))
        activity.status.text = "فشل تجهيز المحرك: ${e.message}"
    }
}
