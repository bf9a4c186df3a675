package com.altavo.app

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * ما بعد yt-dlp وffmpeg: قراءة الاختيار المبدئي، حاوية الدمج، الأجزاء القابلة للاستكمال،
 * الملف الناتج، فحص الـ streams، ونصوص النتيجة والفحص المحلي.
 */
object Output {
    /** كودك الفيديو والصوت اللي yt-dlp اختارهم (null = مش معروف أو مفيش). */
    data class Codecs(val v: String?, val a: String?)
    data class Choice(val use: Codecs?, val compat: Boolean)

    // yt-dlp بيطبع NA للي مش عارفه، و none لغياب الـ stream.
    private fun known(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() && it != "NA" && it != "none" && it != "null" }

    /** أول سطر فيه الخمس خانات (DownloadArgs.DRY_TEMPLATE)؛ null لو مفيش. */
    fun parseSel(out: String): Codecs? = out.lines().map { it.trim().split("|") }.firstOrNull { it.size == 5 }
        ?.let { Codecs(known(it[0]), known(it[1])) }

    private fun family(c: String?) = c?.lowercase(Locale.ROOT)?.substringBefore('.') ?: ""
    private val MP4_VIDEO = setOf("avc1", "avc3", "h264", "hvc1", "hev1", "h265", "hevc", "av01", "mp4v")
    private val MP4_AUDIO = setOf("mp4a", "aac", "mp3", "ac-3", "ec-3", "alac")
    private fun mp4Video(v: String?) = v == null || family(v) in MP4_VIDEO
    private fun mp4Audio(a: String?) = a == null || family(a) in MP4_AUDIO

    /** mp4 لو الاتنين يدخلوا MP4؛ VP8/VP9 مع Opus/Vorbis → webm؛ غير كده mkv بيشيل أي حاجة. */
    fun mergeContainer(v: String?, a: String?): String = when {
        mp4Video(v) && mp4Audio(a) -> "mp4"
        family(v).startsWith("vp") && (a == null || family(a) in setOf("opus", "vorbis")) -> "webm"
        else -> "mkv"
    }

    fun altContainerNote(ext: String, v: String?, a: String?): String? {
        val e = ext.lowercase(Locale.ROOT)
        if (e == "mp4" || e == "mp3" || e == "m4a") return null
        return "اتحفظ بصيغة ${e.uppercase(Locale.ROOT)} عشان الكودك (${v ?: "?"} / ${a ?: "?"}) مش متوافق مع MP4. لو مشغّل الموبايل مافتحوش جرّب مشغّل زي VLC."
    }

    private val PIECE = Regex("""(\.part(-Frag\d+)?|\.ytdl|\.f\d+\.\w+)$""")

    /** أجزاء تحميل مكملش (.part و.ytdl وأجزاء الصيغ قبل الدمج) يقدر --continue يكمّل منها. */
    fun hasPartials(dir: File): Boolean = dir.listFiles()?.any { it.isFile && PIECE.containsMatchIn(it.name) } ?: false

    /** الملف اللي yt-dlp كتب مساره في marker (after_move:filepath). */
    fun resolve(dir: File, marker: File): File {
        val path = if (marker.isFile) marker.readLines().lastOrNull { it.isNotBlank() }?.trim() else null
        val f = path?.let { File(it).let { p -> if (p.isAbsolute) p else File(dir, it) } }
        if (f == null || !f.isFile) throw RuntimeException("الملف الناتج مش موجود بعد التحميل.")
        return f
    }

    /** ملخص خرج `ffmpeg -hide_banner -i FILE`. */
    data class Streams(val container: String?, val video: String?, val audio: String?,
                       val readable: Boolean, val rejected: Boolean) {
        fun riskyNote(): String? {
            val vc = video?.substringBefore(' ')?.substringBefore(',')?.lowercase(Locale.ROOT)
            return when {
                video != null && audio == null -> "الفيديو مفيهوش صوت."
                vc == "hevc" || vc == "av1" -> "الفيديو بكودك ${vc.uppercase(Locale.ROOT)} ومشغلات كتير ممكن متشغلوش."
                else -> null
            }
        }
    }

    fun streams(probeText: String): Streams {
        val lines = probeText.lines().map { it.trim() }
        val video = lines.firstOrNull { it.startsWith("Stream #") && "Video: " in it }?.substringAfter("Video: ")
        val audio = lines.firstOrNull { it.startsWith("Stream #") && "Audio: " in it }?.substringAfter("Audio: ")
        val any = lines.any { it.startsWith("Stream #") }
        val container = Regex("""Input #0, (.+?), from """).find(probeText)?.groupValues?.get(1)
        val invalid = "Invalid data found" in probeText || "does not contain any stream" in probeText ||
            (container != null && !any)
        return Streams(container, video, audio, any, invalid)
    }

    /** الأبعاد باختصار، زي 1280×720. */
    fun pictureOf(video: String?): String? =
        video?.let { Regex("""\b(\d{2,5})x(\d{2,5})\b""").find(it) }?.let { "${it.groupValues[1]}×${it.groupValues[2]}" }

    /** سطور الفحص المهمة للتقرير بس (من غير الميتاداتا). */
    fun diagnostic(text: String): String = text.lines().map { it.trim() }
        .filter { it.startsWith("Input #") || it.startsWith("Duration:") || it.startsWith("Stream #") ||
            "Invalid" in it || "rror" in it }
        .joinToString("\n").ifEmpty { text.trim().takeLast(500) }.take(4000)

    fun doneText(name: String, sizeKb: Long, note: String?, picture: String?): String =
        "اتحفظ في Download/AltaVo: $name (${listOfNotNull(picture, sizeText(sizeKb)).joinToString(" • ")})" +
            (note?.let { "\n$it" } ?: "")

    fun sizeText(kb: Long): String = when {
        kb >= 1024L * 1024 -> String.format(Locale.US, "%.2f GB", kb / (1024.0 * 1024))
        kb >= 1024 -> String.format(Locale.US, "%.1f MB", kb / 1024.0)
        else -> "$kb KB"
    }

    private val MIMES = mapOf("mp4" to "video/mp4", "m4v" to "video/mp4", "webm" to "video/webm",
        "mkv" to "video/x-matroska", "mov" to "video/quicktime", "3gp" to "video/3gpp", "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4", "aac" to "audio/aac", "opus" to "audio/ogg", "ogg" to "audio/ogg", "wav" to "audio/wav",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif")

    fun mime(name: String): String = MIMES[name.substringAfterLast('.', "").lowercase(Locale.ROOT)] ?: "application/octet-stream"

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** يقرا كل input ويحسب SHA-256، ويكتب نفس البايتات في out لو موجود: (عدد البايتات، البصمة). */
    private fun digest(input: InputStream, out: OutputStream?): Pair<Long, String> {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var n = 0L
        while (true) {
            val r = input.read(buf); if (r < 0) break
            md.update(buf, 0, r); out?.write(buf, 0, r); n += r
        }
        return n to hex(md.digest())
    }

    /** ينسخ ويحسب SHA-256 في نفس المرور: (عدد البايتات، البصمة). */
    fun copyWithDigest(input: InputStream, file: File): Pair<Long, String> = file.outputStream().use { digest(input, it) }

    fun sha256(file: File): String = file.inputStream().use { digest(it, null).second }

    /** declared = -1 لو المزوّد ماقالش الحجم. */
    fun integrityText(declared: Long, copied: Long, length: Long, digest: String, freshSha: String): String = when {
        declared >= 0 && declared != copied -> "السلامة: النسخة ناقصة — المفروض $declared بايت واتنسخ $copied."
        copied != length -> "السلامة: حجم النسخة ($length) مش زي اللي اتقرا ($copied)."
        digest != freshSha -> "السلامة: بصمة SHA-256 اتغيرت بعد النسخ — النسخة مش سليمة."
        else -> "السلامة: النسخة كاملة ($copied بايت) ومطابقة، SHA-256: ${digest.take(16)}…" +
            (if (declared < 0) " (المصدر ماقالش الحجم)" else "")
    }

    fun inspectText(name: String, kb: Long, streams: Streams, probe: String, integrity: String): String = buildString {
        append("الملف: $name (${sizeText(kb)})\n")
        append("الحاوية: ${streams.container ?: "مش معروفة"}\n")
        append("الفيديو: ${streams.video?.substringBefore(',')?.let { v -> listOfNotNull(v, pictureOf(streams.video)).joinToString(" • ") } ?: "مفيش"}\n")
        append("الصوت: ${streams.audio?.substringBefore(',') ?: "مفيش"}\n")
        append(when {
            !streams.readable -> "النتيجة: ffmpeg مقدرش يقرا الملف. " + probe.lines().lastOrNull { it.isNotBlank() }.orEmpty().trim().take(200)
            else -> streams.riskyNote()?.let { "النتيجة: بيشتغل، بس $it" } ?: "النتيجة: الملف مقروء وبيشتغل عادي."
        })
        append("\n").append(integrity)
    }
}
