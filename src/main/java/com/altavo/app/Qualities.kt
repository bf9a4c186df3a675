package com.altavo.app

import java.util.Locale
import kotlin.math.round
import org.json.JSONObject

/**
 * مستخلص جودات الفيديو من ميتاداتا yt-dlp.
 *
 * يرفض صيغ العلامة المائية (format_note يحوي "atermark")، ويقبل فقط البروتوكولات
 * المطابقة لـ PROTO. يعرض أيضاً صيغ MP4 المدمجة (hd/sd) كخيارات منفصلة.
 */
object Qualities {

    data class Option(val key: String, val label: String)
    /** h/w لعرض الأبعاد (منفصلة) داخل الواجهة، بينما codec+size مدموجان بنقطة. */
    data class Row(val res: Int, val w: Int?, val h: Int?, val codec: String, val sizeMB: Double? = null)

    private val PROTO = Regex("^(https?|m3u8_native|http_dash_segments)$")

    fun codecName(v: String?): String {
        val s = (v ?: "").lowercase(Locale.ROOT)
        return when {
            s.startsWith("avc") || s.startsWith("h264") -> "H.264"
            s.startsWith("hev") || s.startsWith("hvc") || s.startsWith("h265") || s.startsWith("bytevc1") -> "H.265"
            s.startsWith("vp09") || s.startsWith("vp9") -> "VP9"
            s.startsWith("av01") || s.startsWith("av1") -> "AV1"
            s.startsWith("vp8") -> "VP8"
            else -> "?"
        }
    }

    /** ترتيب تفضيل الكودك داخل نفس الدقة: الأقل رقماً أولاً. */
    private fun rank(c: String): Int = when (c) {
        "H.264" -> 0; "H.265" -> 1; "VP9" -> 2; "AV1" -> 3; else -> 4
    }

    private fun sizeOf(f: JSONObject): Double? {
        // isNull is also true for a missing key, so filesize_approx is read only when filesize is
        // absent or null. A value of 0 or below gives null. Bytes are divided by 1e6, so
        // 52,400,000 becomes 52.4.
        val b = f.optLong(if (f.isNull("filesize")) "filesize_approx" else "filesize", 0L)
        return if (b > 0) b / 1e6 else null
    }

    /** أكبر حجم صوت فقط (لإضافته لصيغ الفيديو-فقط كي تبان قريبة من الواقع). */
    private fun audioSize(info: JSONObject): Double? {
        val arr = info.optJSONArray("formats") ?: return null
        var best = 0.0
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            val v = f.optString("vcodec", "none")
            // A format counts as audio-only when vcodec is "none", empty or the text "null". The
            // result is the largest such size, not a sum.
            if (!(v == "none" || v.isEmpty() || v == "null")) continue
            val proto = f.optString("protocol", "https")
            if (!PROTO.matches(proto)) continue
            val s = sizeOf(f); if (s != null && s > best) best = s
        }
        return if (best > 0) best else null
    }

    /** نص تقريبي للحجم: "≈ 21.3 MB"، أو عدد صحيح من 100 فما فوق. */
    fun sizeText(mb: Double): String {
        // From 99.95 up, "%.1f" would print "100.0", so whole numbers take over: 99.96 gives "≈
        // 100 MB" and 21.34 gives "≈ 21.3 MB". Locale.US keeps the dot as separator.
        return if (mb >= 99.95) "≈ ${round(mb).toInt()} MB"
        else "≈ %.1f MB".format(Locale.US, mb)
    }

    /** صف لكل دقة بأفضل كودك، الجودة الأعلى أولاً، والأحجام تشمل الصوت عند الحاجة. */
    fun rows(info: JSONObject): List<Row> {
        val arr = info.optJSONArray("formats") ?: return emptyList()
        val aSize = audioSize(info)
        val out = ArrayList<Row>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            val v = f.optString("vcodec", "none")
            if (v == "none" || v.isEmpty() || v == "null") continue       // صوت فقط
            val proto = f.optString("protocol", "https")
            if (!PROTO.matches(proto)) continue                           // بروتوكولات مدعومة فقط
            val note = f.optString("format_note", "")
            if (note.contains("atermark", ignoreCase = true)) continue    // علامة مائية صريحة
            val w = f.optInt("width", 0).takeIf { it > 0 }
            val h = f.optInt("height", 0).takeIf { it > 0 }
            val res = when {
                // The shorter side is the resolution, so a 1080×1920 portrait format is listed as
                // 1080. Without both sides the height is used, and a format with no height is
                // skipped.
                w == null || h == null -> h ?: continue
                else -> minOf(w, h)
            }
            var sz = sizeOf(f)
            // A video-only size gains the largest audio size, so 40 plus 3.2 gives 43.2. Without a
            // known audio size it becomes null. Formats carrying their own audio keep their size.
            if (sz != null) {
                val acodec = f.optString("acodec", "none")
                val singleStream = acodec != "none" && acodec.isNotEmpty() && acodec != "null"
                // فيديو-فقط بلا حجم صوت معروف: لا حجم
                if (!singleStream) sz = if (aSize != null) sz + aSize else null
            }
            out.add(Row(res, w, h, codecName(v), sz))
        }
        // نحتفظ بأفضل كودك لكل دقة.
        return out.groupBy { it.res }
            .map { (_, rs) -> rs.minBy { rank(it.codec) } }
            .sortedByDescending { it.res }
    }

    /** صيغ «مدمجة» (صوت+صورة بملف واحد) بمعرّف hd/sd، hd أولاً. */
    fun muxed(info: JSONObject): List<String> {
        val arr = info.optJSONArray("formats") ?: return emptyList()
        val hd = mutableListOf<String>(); val sd = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            val id = f.optString("format_id")
            if (id != "hd" && id != "sd") continue
            if (f.optString("ext") != "mp4") continue
            if (f.optString("protocol", "https") != "https") continue
            // Only hd and sd entries with no known width or height are listed, matching labels
            // that say the dimensions appear after saving.
            if (f.optInt("width", 0) != 0 || f.optInt("height", 0) != 0) continue // الأبعاد غير معروفة فقط
            val v = f.optString("vcodec", "none")
            if (!(v == "none" || v == "unknown" || v.isEmpty())) continue // المدمج فقط
            (if (id == "hd") hd else sd).add(id)
        }
        return (hd + sd).sortedBy { if (it == "hd") 0 else 1 }
    }

    /** القائمة النهائية: الأعلى أولاً. مفاتيح: best, <res>, fmt:<id> (مدمج), audio. */
    fun options(info: JSONObject): List<Option> {
        val rs = rows(info)
        val muxed = muxed(info)
        val out = mutableListOf<Option>()
        if (rs.isEmpty()) {
            // لا صفوف فيديو: best ثم المدمجة ثم الصوت.
            out.add(Option("best", "أعلى جودة متاحة"))
            for (f in muxed) out.add(Option("fmt:$f", muxLabel(f)))
            out.add(Option("audio", "صوت فقط (MP3)"))
            return out
        }
        // best يحمل دقة وحجم أعلى صف
        val topRes = rs.first().res
        val topSize = rs.first().sizeMB?.let { " • ${sizeText(it)}" } ?: ""
        out.add(Option("best", "أعلى جودة متاحة (${topRes}p$topSize)"))
        for (r in rs) {
            val dims = if (r.w != null && r.h != null) " • ${r.w}×${r.h}" else ""
            val code = if (r.codec != "?") " • ${r.codec}" else ""
            val sz = r.sizeMB?.let { " • ${sizeText(it)}" } ?: ""
            out.add(Option(r.res.toString(), "${r.res}p$dims$code$sz"))
        }
        for (f in muxed) out.add(Option("fmt:$f", muxLabel(f)))
        out.add(Option("audio", "صوت فقط (MP3)"))
        return out
    }

    private fun muxLabel(id: String): String =
        "${if (id == "hd") "HD" else "SD"} • MP4 (الأبعاد بتظهر بعد الحفظ)"

    /** التحديد المحفوظ إن وُجد ضمن الخيارات، وإلا الأعلى (best دائماً = الأعلى دقة). */
    fun preselectIndex(keys: List<String>, saved: String?): Int {
        // A null or unknown saved key falls back to index 0, which is "best" whenever the keys
        // come from options.
        if (saved == null) return 0                    // best = الأعلى دقة دائماً
        val i = keys.indexOf(saved)
        return if (i >= 0) i else 0
    }

    /** خريطة key→"≈ 122 MB" للأحجام حسب best والدقة. */
    fun sizeLabels(info: JSONObject): Map<String, String> {
        val rs = rows(info)
        val out = HashMap<String, String>()
        // "best" shows the size of the first row, the highest resolution.
        rs.firstOrNull()?.sizeMB?.let { out["best"] = sizeText(it) }   // best = الأعلى دقة
        for (r in rs) r.sizeMB?.let { out[r.res.toString()] = sizeText(it) }
        return out
    }
}
