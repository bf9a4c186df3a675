package com.altavo.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

// وضع الثيم المحفوظ ("system" / "light" / "dark") → ألوان UiStyle.
object Theme {
    /** لازم تتنادي قبل أي رسم، عشان كل الألوان تتقري من الوضع الصح. */
    fun apply(activity: Activity, mode: String) {
        UiStyle.night = isNight(activity, mode)
    }

    // "system" بيتبع وضع الجهاز الليلي.
    fun isNight(ctx: Context, mode: String): Boolean = when (mode) {
        "dark" -> true
        "light" -> false
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun label(mode: String): String = when (mode) {
        "light" -> "فاتح"
        "dark" -> "غامق"
        else -> "نظام الجهاز"
    }
}
