package com.altavo.app

import android.graphics.Color

/**
 * Theme colours as hex strings. Each getter returns the dark-mode value while [night]
 * is set and the light-mode value otherwise; [color] turns one into a colour int.
 */
object UiStyle {
    @Volatile @get:JvmName("isNight") var night: Boolean = true

    val BG: String           get() = if (night) D_BG else L_BG
    val SURFACE: String      get() = if (night) D_SURFACE else L_SURFACE
    val SURFACE_RAISED: String get() = if (night) D_SURFACE_RAISED else L_SURFACE_RAISED
    val BORDER: String       get() = if (night) D_BORDER else L_BORDER
    val TEXT: String         get() = if (night) D_TEXT else L_TEXT
    val TEXT_SECONDARY: String get() = if (night) D_TEXT_SECONDARY else L_TEXT_SECONDARY
    val MUTED: String        get() = if (night) D_MUTED else L_MUTED

    // Dark (D_) and light (L_) values of the neutral colours above.
    private const val D_BG = ""; private const val L_BG = ""
    private const val D_SURFACE = ""; private const val L_SURFACE = ""
    private const val D_SURFACE_RAISED = ""; private const val L_SURFACE_RAISED = ""
    private const val D_BORDER = ""; private const val L_BORDER = ""
    private const val D_TEXT = ""; private const val L_TEXT = ""
    private const val D_TEXT_SECONDARY = ""; private const val L_TEXT_SECONDARY = ""
    private const val D_MUTED = ""; private const val L_MUTED = ""
    val PRIMARY: String get() = if (night) "" else ""
    val PRIMARY_DEEP: String get() = if (night) "" else ""
    val PRIMARY_PRESSED: String get() = if (night) "" else ""
    val ACCENT: String       get() = if (night) "" else ""
    val ERROR: String get() = if (night) "" else ""
    val SUCCESS: String get() = if (night) "" else ""
    val WARN: String get() = if (night) "" else ""
    // Splash screen gradient ends.
    val SPLASH_TOP: String   get() = if (night) "" else ""
    val SPLASH_BOTTOM: String get() = if (night) "" else ""
    // Fill of the currently selected tab.
    val SELECTED_TAB: String get() = if (night) "" else ""

    fun color(s: String): Int = Color.parseColor(s)
}
