/*
 * Builds yt-dlp format-selector strings and -S sort arguments from a quality string and mode
 * flags. video and audio compose -f expressions from the shared filter constants, sort supplies
 * the matching ordering, and options holds fixed downloader flags used alongside them.
 */
package com.altavo.app

// yt-dlp format selectors and sort arguments.
object FormatSel {
    /**
     * Uses yt-dlp's regex-match operator to allow only plain HTTP, native HLS and DASH segment
     * protocols.
     */
    const val PROTO = "[protocol~='^(https?|m3u8_native|http_dash_segments)$']"
    const val NOWM = "[format_note!*=?atermark]" // excludes formats noted as watermarked
    const val CODEC_PREF = "vcodec:h264,acodec:aac"

    val options: List<String> = listOf(
        "--hls-prefer-native", "--downloader", "m3u8:native", "--downloader", "dash:native",
        "--no-embed-thumbnail", "--no-embed-subs"
    )

    /**
     * A "fmt:" quality passes an explicit format id through, e.g. "fmt:137" gives "137" plus
     * PROTO; lite picks one combined stream, otherwise best video plus audio with a combined
     * fallback.
     */
    fun video(q: String, lite: Boolean): String =
        if (q.startsWith("fmt:")) "${q.removePrefix("fmt:")}$PROTO"
        else if (lite) "b$PROTO$NOWM"
        else "bv*$PROTO$NOWM+ba$PROTO/b$PROTO$NOWM"

    // Sort chain: resolution cap first, then an H.264/AAC preference. Compatible mode (`compat`)
    // puts H.264 ahead of resolution.
    fun sort(q: String, compat: Boolean = false): List<String> =
        if (q == "audio" || q.startsWith("fmt:")) emptyList()
        else if (compat) listOf("-S", if (q == "best") "vcodec:h264,res,acodec:aac" else "vcodec:h264,res:$q,acodec:aac")
        else if (q == "best") listOf("-S", "res,vcodec:h264,acodec:aac")
        else listOf("-S", "res:$q,vcodec:h264,acodec:aac")

    /**
     * Lite mode tries an m4a audio stream first, and both modes fall back to the best combined
     * stream.
     */
    fun audio(lite: Boolean): String = if (lite) "ba[ext=m4a]$PROTO/ba$PROTO/b$PROTO" else "ba$PROTO/b$PROTO"
}
