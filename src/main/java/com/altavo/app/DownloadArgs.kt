/*
 * Builds yt-dlp argument lists from a quality string, reading metadata from a saved info JSON file
 * rather than fetching it again. dryRun only simulates the download and prints details of the
 * chosen format. build runs the real download through a local HTTP proxy, emits progress lines
 * prefixed with VGP, and writes the final file path to pathFile.
 */
package com.altavo.app

import java.io.File

object DownloadArgs {
    /**
     * Prints video codec, audio codec, width, height and size, separated by "|"; the size falls
     * back to the approximate value.
     */
    const val DRY_TEMPLATE = "%(vcodec)s|%(acodec)s|%(width)s|%(height)s|%(filesize,filesize_approx)s"

    fun dryRun(q: String, infoFile: File, compat: Boolean = false): List<String> =
        mutableListOf("--no-playlist", "--simulate", "--print", DRY_TEMPLATE).apply {
            addAll(FormatSel.sort(q, compat))
            addAll(listOf("-f", FormatSel.video(q, false), "--load-info-json", infoFile.absolutePath))
        }

    fun build(
        proxyPort: Int,
        outDir: String,
        q: String,
        infoFile: File,
        pathFile: File,
        merge: String = "mp4",
        compat: Boolean = false,
    ): List<String> = mutableListOf(
        "--no-playlist",
        "--proxy", "http://127.0.0.1:$proxyPort",
        "--continue",            // resume partial .part downloads
        "--restrict-filenames",  // ASCII-safe filenames
        "--max-filesize", "2G",  // abort downloads larger than 2 GB
        "--newline",
        "--progress-template",
        "download:VGP %(progress._percent_str)s|%(progress._downloaded_bytes_str)s|%(progress._total_bytes_estimate_str)s|%(progress._speed_str)s|%(progress._eta_str)s",
        "-o", "$outDir/%(title).80B.%(ext)s",
        "--print-to-file", "after_move:filepath", pathFile.absolutePath,
    ).apply {
        // FormatSel's shared options are added to every download.
        addAll(FormatSel.options)
        // Only "audio" takes the audio-only branch, which extracts mp3; any other q is treated as
        // a video quality.
        if (q == "audio") {
            addAll(listOf("-f", FormatSel.audio(false), "-x", "--audio-format", "mp3"))
        } else {
            addAll(FormatSel.sort(q, compat))
            // merge sets the container for merged video and audio, mp4 by default.
            addAll(listOf("-f", FormatSel.video(q, false), "--merge-output-format", merge))
        }
        addAll(listOf("--load-info-json", infoFile.absolutePath))
    }
}
