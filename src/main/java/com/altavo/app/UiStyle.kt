package com.altavo.app

import android.graphics.Color

/**
 * Theme colours as hex strings. Each getter returns the dark-mode value while [night]
 * is set and the light-mode value otherwise; [color] turns one into a colour int.
 */
object UiStyle {
    @Volatile var night: Boolean = true
    fun isNight() = night

    val BG: String           get() = if (night) D_BG else L_BG
    val SURFACE: String      get() = if (night) D_SURFACE else L_SURFACE
    val SURFACE_RAISED: String get() = if (night) D_SURFACE_RAISED else L_SURFACE_RAISED
    val BORDER: String       get() = if (night) D_BORDER else L_BORDER
    val TEXT: String         get() = if (night) D_TEXT else L_TEXT
    val TEXT_SECONDARY: String get() = if (night) D_TEXT_SECONDARY else L_TEXT_SECONDARY
    val MUTED: String        get() = if (night) D_MUTED else L_MUTED

    // Dark (D_) and light (L_) values of the neutral colours above.
    private const val D_BG = "#0F1218"; private const val L_BG = "#F5F7FB"
    private const val D_SURFACE = "#181C24"; private const val L_SURFACE = "#FFFFFF"
    private const val D_SURFACE_RAISED = "#232936"; private const val L_SURFACE_RAISED = "#E9EDF4"
    private const val D_BORDER = "#313848"; private const val L_BORDER = "#D5DBE6"
    private const val D_TEXT = "#F1F4F9"; private const val L_TEXT = "#141821"
    private const val D_TEXT_SECONDARY = "#B7BFCD"; private const val L_TEXT_SECONDARY = "#485163"
    private const val D_MUTED = "#8C95A7"; private const val L_MUTED = "#667085"
    val PRIMARY: String get() = if (night) "#5B6CFF" else "#3F51E0"
    val PRIMARY_DEEP: String get() = if (night) "#3F4FD8" else "#2F3DB8"
    val PRIMARY_PRESSED: String get() = if (night) "#3341B0" else "#26329A"
    val ACCENT: String       get() = if (night) "#4CC3F0" else "#0A6FA8"
    val ERROR: String get() = if (night) "#FF6B6B" else "#C62828"
    val SUCCESS: String get() = if (night) "#4ADE80" else "#1B7F3B"
    val WARN: String get() = if (night) "#FBBF24" else "#A15C00"
    // Splash screen gradient ends.
    val SPLASH_TOP: String   get() = if (night) "#1F2A55" else "#DCE3FF"
    val SPLASH_BOTTOM: String get() = if (night) "#0F1218" else "#F5F7FB"
    // Fill of the currently selected tab.
    val SELECTED_TAB: String get() = if (night) "#1C3446" else "#D8ECF8"

    fun color(s: String): Int = Color.parseColor(s)
}
