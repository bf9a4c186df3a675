package com.altavo.app

import org.json.JSONObject

// تحليل قوائم التشغيل للتحميل الجماعي (حتى MAX_ITEMS فيديو).
object Playlist {
    const val MAX_ITEMS = 100

    data class Item(val url: String, val title: String, val durationSec: Int?)

    // جودات موحّدة (كود + تسمية).
    val QUALITIES: List<Pair<String, String>> = listOf(
        Pair("best", "أعلى جودة"),
        Pair("1080", "حتى 1080p"),
        Pair("720", "حتى 720p"),
        Pair("480", "حتى 480p"),
        Pair("audio", "صوت فقط (MP3)")
    )

    // هل الرابط قائمة تشغيل؟ youtube.com/playlist?… دائماً، أو رابط فيه list= بلا v=
    // وليس رابط youtu.be قصيراً (فهذان يُعامَلان كفيديو منفرد).
    fun isPlaylistUrl(u: String): Boolean {
        val s = u.lowercase()
        if (Regex("youtube\\.com/playlist\\?").containsMatchIn(s)) return true
        /**
         * Example: watch?list=X gives true, watch?v=Y&list=X gives false.
         */
        return s.contains("list=") && !Regex("[?&]v=").containsMatchIn(s) && !s.contains("youtu.be/")
    }

    fun title(j: JSONObject): String? = j.optString("title", "").takeIf { it.isNotBlank() && !j.isNull("title") }

    // يفسّر حقل entries: يأخذ لكل عنصر أول رابط http مسموح من url أو webpage_url،
    // ويتخطّى العناصر بلا رابط صالح والروابط المكررة.
    fun parse(j: JSONObject): List<Item> {
        val arr = j.optJSONArray("entries") ?: return emptyList()
        val out = ArrayList<Item>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val pick = listOf("url", "webpage_url").firstNotNullOfOrNull { k ->
                val v = if (e.isNull(k)) "" else e.optString(k, "")
                v.takeIf { it.startsWith("http", true) && UrlCheck.isAllowed(it) }
            } ?: continue
            if (!seen.add(pick)) continue
            // Fallback numbers count kept items, so skipped entries leave no gaps.
            val t = (if (e.isNull("title")) "" else e.optString("title", "")).trim().ifEmpty { "فيديو ${out.size + 1}" }
            // Fractions are truncated (59.9 gives 59); zero, negative or missing durations end up
            // null.
            val dur = if (e.isNull("duration")) 0 else e.optDouble("duration", 0.0).toInt()
            out.add(Item(pick, t.take(120), dur.takeIf { it > 0 }))
            // Stops once MAX_ITEMS are kept; later entries are never read.
            if (out.size >= MAX_ITEMS) break
        }
        return out
    }

    fun durationText(sec: Int?): String {
        if (sec == null) return ""
        // Example: 3725 gives "1:02:05", 125 gives "2:05".
        return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, (sec % 3600) / 60, sec % 60)
        else "%d:%02d".format(sec / 60, sec % 60)
    }

    // عدد الفيديوهات التي يمكن إضافتها إلى طابور سعته max وفيه queued، بحدّ أقصى wanted.
    fun room(max: Int, queued: Int, wanted: Int): Int = (max - queued).coerceAtLeast(0).coerceAtMost(wanted)
}
