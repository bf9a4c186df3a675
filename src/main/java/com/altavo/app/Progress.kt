/*
 * Parses pipe-separated progress lines that start with "VGP" into a Line record, then formats that
 * record as a one-line status string. Call parse first and pass its non-null result to statusText,
 * which appends only the fields that are non-null.
 */
package com.altavo.app

/**
 * Parses progress lines of the form
 *   VGP<percent>|<downloaded>|<total>|<speed>|<eta>
 * and turns them into a status text. Missing or "N/A" fields become null.
 */
object Progress {

    const val TWO_STREAM_NOTE = "(ممكن يتكرر لو الفيديو والصوت منفصلين)"

    data class Line(
        val pct: Int?,
        val downloaded: String?,
        val total: String?,
        val speed: String?,
        val eta: String?,
    )

    private fun clean(s: String?): String? {
        val t = (s ?: "").trim()
        /**
         * Blank, "N/A" and "NA" fields become null so statusText skips them. Binary unit names are
         * shortened, e.g. " 12.5MiB " becomes "12.5MB".
         */
        if (t.isEmpty() || t == "N/A" || t == "NA") return null
        return t.replace("MiB", "MB").replace("GiB", "GB").replace("KiB", "KB")
    }

    fun parse(line: String): Line? {
        if (!line.startsWith("VGP")) return null
        val p = line.removePrefix("VGP").split("|")
        // The percent is parsed as a float, truncated and clamped, so "45.7%" gives 45 and "120"
        // gives 100. Absent trailing fields give null.
        return Line(
            pct = p.getOrNull(0)?.trim()?.removeSuffix("%")?.trim()?.toFloatOrNull()?.toInt()?.coerceIn(0, 100),
            downloaded = clean(p.getOrNull(1)),
            total = clean(p.getOrNull(2)),
            speed = clean(p.getOrNull(3)),
            eta = clean(p.getOrNull(4)),
        )
    }

    fun statusText(l: Line): String = buildString {
        append("جارٍ التحميل")
        l.pct?.let { append(" $it%") }
        l.downloaded?.let {
            // The total is shown only when a downloaded amount exists.
            append(" • $it").append(l.total?.let { t -> " من ≈$t" } ?: "")
        }
        l.speed?.let { append(" • $it") }
        l.eta?.let { append(" • باقي $it") }
    }
}
