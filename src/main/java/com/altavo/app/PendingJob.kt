package com.altavo.app

import android.content.Context

import java.io.File

// حالة التحميل المعلّق: الرابط والجودة واسم مجلد الأجزاء داخل الكاش، وإعداد "واي فاي فقط".
object PendingJob {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vg", Context.MODE_PRIVATE)

    fun save(ctx: Context, url: String, q: String, dirName: String) {
        prefs(ctx).edit().putString("pendingUrl", url).putString("pendingQ", q).putString("pendingDir", dirName).apply()
    }

    // مهمة معلّقة إن وُجدت وكان لديها أثر تحميل على الأقل.
    fun read(ctx: Context): Triple<String, String, File>? {
        val p = prefs(ctx)
        val url = p.getString("pendingUrl", null) ?: return null
        val q = p.getString("pendingQ", null) ?: return null
        // Returns null when the saved folder has no partials, but leaves the saved keys in place.
        val dir = dir(ctx) ?: return null
        return Triple(url, q, dir)
    }

    fun dir(ctx: Context): File? {
        val name = prefs(ctx).getString("pendingDir", null) ?: return null
        // Null unless Output.hasPartials accepts the folder.
        return File(ctx.cacheDir, "dl/$name").takeIf { Output.hasPartials(it) }
    }

    // حذف الحالة (والأجزاء عند deleteDir=true).
    fun clear(ctx: Context, deleteDir: Boolean) {
        val p = prefs(ctx)
        // The folder name is read before the keys are removed below; afterwards it can no longer
        // be found.
        if (deleteDir) p.getString("pendingDir", null)?.let { File(ctx.cacheDir, "dl/$it").deleteRecursively() }
        p.edit().remove("pendingUrl").remove("pendingQ").remove("pendingDir").apply()
    }

    // إعداد المستخدم: التحميل عبر واي فاي فقط.
    fun getWifiOnly(ctx: Context): Boolean = prefs(ctx).getBoolean("wifiOnly", false)
    fun setWifiOnly(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("wifiOnly", v).apply()
}
