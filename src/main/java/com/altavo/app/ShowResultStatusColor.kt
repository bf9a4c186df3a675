/*
 * Colors the status view by result severity, then sets txt as its text.
 */
package com.altavo.app

import android.graphics.Color

class ShowResultStatusColor(
    private val activity: MainActivity,
    private val bad: Boolean,
    private val warn: Boolean,
    private val txt: String,
) : () -> Unit {

    override fun invoke() {
        // bad takes precedence over warn: bad true gives ERROR whatever warn is, and only bad
        // false with warn true gives WARN. Both false gives SUCCESS.
        activity.status.setTextColor(
            Color.parseColor(
                if (bad) UiStyle.ERROR
                else if (warn) UiStyle.WARN
                else UiStyle.SUCCESS
            )
        )
        activity.status.text = txt
    }
}
