package com.altavo.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// Qualities and Thumbs: what an analysis shows.
class AnalysisRulesTest {
    private val info = JSONObject("""{"formats": [
        {"format_id": "a", "vcodec": "none", "acodec": "mp4a.40.2", "protocol": "https", "filesize": 3000000},
        {"format_id": "v1080vp9", "vcodec": "vp09.00.40.08", "width": 1920, "height": 1080, "protocol": "https", "filesize": 50000000},
        {"format_id": "v1080", "vcodec": "avc1.640028", "width": 1920, "height": 1080, "protocol": "https", "filesize": 40000000},
        {"format_id": "v720", "vcodec": "avc1.4d401f", "acodec": "mp4a.40.2", "width": 1280, "height": 720, "protocol": "m3u8_native", "filesize_approx": 21340000},
        {"format_id": "wm", "vcodec": "h264", "width": 3840, "height": 2160, "format_note": "Watermarked", "protocol": "https"},
        {"format_id": "rtmp", "vcodec": "h264", "width": 2560, "height": 1440, "protocol": "rtmp"},
        {"format_id": "portrait", "vcodec": "hev1", "width": 480, "height": 854, "protocol": "https"},
        {"format_id": "hd", "ext": "mp4", "vcodec": "none", "protocol": "https"}]}""")

    @Test fun optionsListEachResolutionOnceWithItsBestCodecAndSize() {
        assertEquals(listOf(
            Qualities.Option("best", "أعلى جودة متاحة (1080p • ≈ 43.0 MB)"),
            Qualities.Option("1080", "1080p • 1920×1080 • H.264 • ≈ 43.0 MB"),
            Qualities.Option("720", "720p • 1280×720 • H.264 • ≈ 21.3 MB"),
            Qualities.Option("480", "480p • 480×854 • H.265"),
            Qualities.Option("fmt:hd", "HD • MP4 (الأبعاد بتظهر بعد الحفظ)"),
            Qualities.Option("audio", "صوت فقط (MP3)")), Qualities.options(info))
        assertEquals(mapOf("best" to "≈ 43.0 MB", "1080" to "≈ 43.0 MB", "720" to "≈ 21.3 MB"), Qualities.sizeLabels(info))
        assertEquals(listOf("best", "audio"), Qualities.options(JSONObject("{}")).map { it.key })
        assertEquals("≈ 100 MB", Qualities.sizeText(99.96))
    }

    @Test fun preselectTakesTheSavedKeyOrTheFirst() {
        val keys = listOf("best", "720", "audio")
        assertEquals(2, Qualities.preselectIndex(keys, "audio"))
        assertEquals(0, Qualities.preselectIndex(keys, "1080"))
        assertEquals(0, Qualities.preselectIndex(keys, null))
    }

    @Test fun thumbnailIsTheHttpThumbnailOrTheBestOfTheList() {
        assertEquals("https://i/t.jpg", Thumbs.pick(JSONObject("""{"thumbnail": "https://i/t.jpg", "thumbnails": [{"url": "https://i/x.jpg"}]}""")))
        assertEquals("https://i/big.jpg", Thumbs.pick(JSONObject("""{"thumbnail": "data:x", "thumbnails": [{"url": "https://i/small.jpg"}, {"url": "https://i/big.jpg"}, {"id": "n"}]}""")))
        assertNull(Thumbs.pick(JSONObject("""{"thumbnail": null, "thumbnails": [{"url": "file:///etc/x.jpg"}]}""")))
    }
}
