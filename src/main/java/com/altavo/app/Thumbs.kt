package com.altavo.app

import org.json.JSONObject

// اختيار الصورة المصغّرة من نتيجة تحليل yt-dlp (سحبها نفسه في LoadInfoThumbAction).
object Thumbs {
    /** thumbnail لو موجود، وإلا أفضل عنصر في thumbnails (yt-dlp بيرتبها من الأسوأ للأفضل)؛ http(s) بس. */
    fun pick(info: JSONObject): String? {
        val arr = info.optJSONArray("thumbnails")
        val candidates = listOf(if (info.isNull("thumbnail")) "" else info.optString("thumbnail")) +
            (arr?.let { a -> (a.length() - 1 downTo 0).mapNotNull { a.optJSONObject(it)?.optString("url") } } ?: emptyList())
        return candidates.firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }
}
