package com.altavo.app

import java.io.File
import java.io.IOException

/**
 * يحفظ/يجلب نتيجة آخر تحليل (ملف JSON واحد) مع الرابط ووقت الحفظ.
 *
 * الكاش يحتفظ بأحدث نتيجة فقط: إن لم يطابق الرابط المحفوظ الرابط المطلوب،
 * أو تجاوز عمرها maxAgeMs، أو بدا الملف فاسداً، تُعدّ النتيجة غير صالحة.
 *
 * الـTTL الافتراضي 15 دقيقة.
 */
class InfoCache(
    private val dir: File,
    private val maxAgeMs: Long = 15 * 60_000L,
) {
    val file: File = File(dir, "info.json")
    private val meta: File = File(dir, "info.meta") // سطران: الـURL ثم Epoch

    /** يعيد Hit بالملف المحفوظ إن كان صالحاً لهذا الرابط، وإلا Miss مع السبب. */
    fun lookup(url: String, now: Long): Lookup {
        if (!file.isFile || !meta.isFile) return Lookup.Miss("no saved analysis")
        val lines = meta.readLines()
        // The first line must equal the URL exactly. A meta file with fewer than two lines is a
        // miss.
        if (lines.size < 2 || lines[0] != url) return Lookup.Miss("url changed since analysis")
        val savedAt = lines[1].toLongOrNull() ?: return Lookup.Miss("unreadable metadata")
        // An entry exactly maxAgeMs old still hits. A save time later than now, as after the clock
        // moved back, counts as stale.
        if (now - savedAt > maxAgeMs || now < savedAt) return Lookup.Miss("saved analysis is stale")
        if (!looksValid(file)) return Lookup.Miss("saved analysis is invalid")
        return Lookup.Hit(file)
    }

    /** يستبدل الكاش بنتيجة التحليل الجديدة ويسجّل الرابط ووقت الحفظ. */
    @Throws(IOException::class)
    fun store(url: String, jsonText: String, now: Long) {
        // Clearing first and writing meta last means an interrupted store leaves no meta file.
        // Lookup then misses instead of pairing old metadata with new JSON.
        clear()
        dir.mkdirs()
        file.writeText(jsonText)
        meta.writeText("$url\n$now\n")
    }

    fun clear() {
        file.delete()
        meta.delete()
    }

    sealed class Lookup {
        data class Hit(val file: File) : Lookup()
        data class Miss(val reason: String) : Lookup()
    }

    companion object {
        /** حقول JSON تشير إلى تنزيل/ملفات محلية أو عناصر قائمة تشغيل. */
        val PRIVATE_KEYS = listOf(
            "requested_downloads",
            "requested_formats",
            "requested_subtitles",
            "requested_entries",
            "entries",
            "filepath",
            "_filename",
            "filename",
            "infojson_filename",
            "playlist_autonumber",
        )

        /**
         * فحص شكلي خفيف للمحتوى — ليس parser JSON كاملاً: حجم معقول،
         * بداية/نهاية بأقواس، ليس playlist، وفيه formats أو url.
         */
        fun looksValid(f: File): Boolean {
            if (!f.isFile) return false
            // The size bounds run before readText, so a file over 20,000,000 bytes is never loaded
            // into memory.
            if (f.length() < 10 || f.length() > 20_000_000L) return false
            val text = f.readText().trim()
            if (!text.startsWith("{") || !text.endsWith("}")) return false
            // نتيجة playlist كاملة لا تُقبل
            if (text.contains("\"_type\": \"playlist\"") || text.contains("\"_type\":\"playlist\"")) {
                return false
            }
            // This is a plain substring test, so either key anywhere in the text passes, nested
            // objects included.
            if (!text.contains("\"formats\"") && !text.contains("\"url\"")) return false
            return true
        }
    }
}
