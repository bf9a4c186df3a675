package com.altavo.app

import android.content.Context
import android.net.ConnectivityManager

// فحص الشبكة المحدودة (metered) ونصوص وضع «واي فاي بس».
object NetGuard {
    enum class Gate { PROCEED, WARN_METERED, BLOCK_UNTIL_WIFI }

    // true لو الشبكة النشطة مش محدودة.
    fun unmetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return !cm.isActiveNetworkMetered
    }

    // قرار التحميل قبل ما يبدأ على شبكة ميتيرد.
    fun gate(wifiOnly: Boolean, unmetered: Boolean): Gate = when {
        unmetered -> Gate.PROCEED
        wifiOnly -> Gate.BLOCK_UNTIL_WIFI
        else -> Gate.WARN_METERED
    }

    // نص التحذير مع حجم تقريبي لو معروف، أو تنبيه إن الحجم غير معروف قبل ما يبدأ.
    fun meteredWarning(sizeLabel: String?): String = buildString {
        append("أنت على باقة الموبايل دلوقتي مش واي فاي.")
        // A null sizeLabel means the size is unknown, so a different line replaces the size.
        if (sizeLabel != null) append("\nالحجم التقريبي للجودة المختارة: ").append(sizeLabel).append(".")
        else append("\nحجم التحميل ده مش معروف قبل ما يبدأ.")
        append("\nتكمل على الباقة؟")
    }

    fun waitingText() =
        "مستني شبكة واي فاي... خلي التطبيق مفتوح، وهيبدأ التحميل لوحده أول ما تتصل بشبكة."

    /**
     * Unlike meteredWarning, a null sizeLabel adds no size line here.
     */
    fun blockedText(sizeLabel: String?) = buildString {
        append("وضع «واي فاي بس» شغال وأنت على باقة الموبايل.")
        if (sizeLabel != null) append("\nالحجم التقريبي: ").append(sizeLabel).append(".")
        append("\nتقدر تستنى الواي فاي أو تحمّل دلوقتي على الباقة.")
    }
}
