package com.altavo.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Progress, the network gate, retry targets and the engine's download arguments.
class DownloadRulesTest {
    @Test fun progressLinesParseClampAndDropUnknowns() {
        assertEquals(Progress.Line(45, "12.3MB", null, "1.0MB/s", "00:10"), Progress.parse("VGP 45.7%|12.3MiB|N/A|1.0MiB/s|00:10"))
        assertEquals(100, Progress.parse("VGP150|NA")!!.pct)
        assertNull(Progress.parse("[download] 45%"))
        assertEquals("جارٍ التحميل 45% • 12.3MB • باقي 00:10", Progress.statusText(Progress.parse("VGP45|12.3MiB|NA|NA|00:10")!!))
        assertEquals("جارٍ التحميل", Progress.statusText(Progress.parse("VGP|NA|5MiB")!!))
    }

    @Test fun gateProceedsOnUnmeteredWarnsOnDataAndBlocksWhenWifiOnly() {
        assertEquals(NetGuard.Gate.PROCEED, NetGuard.gate(wifiOnly = true, unmetered = true))
        assertEquals(NetGuard.Gate.WARN_METERED, NetGuard.gate(wifiOnly = false, unmetered = false))
        assertEquals(NetGuard.Gate.BLOCK_UNTIL_WIFI, NetGuard.gate(wifiOnly = true, unmetered = false))
    }

    @Test fun retryResumesOnlyInAKnownFolderWithPartials() {
        assertEquals(Retry.Target("old", true), Retry.target("old", true) { "new" })
        assertEquals(Retry.Target("new", false), Retry.target("old", false) { "new" })
        assertEquals(Retry.Target("new", false), Retry.target(null, true) { "new" })
    }

    @Test fun formatSelectorsAndSortFollowTheQuality() {
        assertEquals("137${FormatSel.PROTO}", FormatSel.video("fmt:137", false))
        assertEquals("b${FormatSel.PROTO}${FormatSel.NOWM}", FormatSel.video("720", true))
        assertEquals(listOf("-S", "res:720,vcodec:h264,acodec:aac"), FormatSel.sort("720"))
        assertEquals(listOf("-S", "vcodec:h264,res,acodec:aac"), FormatSel.sort("best", compat = true))
        assertEquals(emptyList<String>(), FormatSel.sort("audio"))
    }

    @Test fun downloadArgumentsGoThroughTheProxyAndConvertAudioToMp3() {
        val info = File("/i/info.json"); val path = File("/i/p")
        val video = DownloadArgs.build(4321, "/out", "720", info, path, merge = "mkv")
        assertTrue(video.containsAll(listOf("--proxy", "http://127.0.0.1:4321", "--continue", "--merge-output-format", "mkv")))
        assertEquals(listOf("--load-info-json", "/i/info.json"), video.takeLast(2))
        assertEquals("/i/p", video[video.indexOf("after_move:filepath") + 1])
        val audio = DownloadArgs.build(4321, "/out", "audio", info, path)
        assertTrue(audio.containsAll(listOf("-x", "--audio-format", "mp3")))
        assertFalse(audio.contains("-S") || audio.contains("--merge-output-format"))
        assertEquals(DownloadArgs.DRY_TEMPLATE, DownloadArgs.dryRun("best", info).let { it[it.indexOf("--print") + 1] })
    }
}
