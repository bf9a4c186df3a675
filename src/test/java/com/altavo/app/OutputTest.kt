/*
 * Tests the pure helpers of Output. They read ffmpeg probe text into stream facts and a risk note,
 * choose a merge container from a dry-run codec line, spot leftover partial downloads and resolve
 * the produced file. Others copy with a SHA-256 digest and word the integrity, size and done
 * messages. No Android runtime is needed, and each test instance writes to its own temporary
 * directory.
 */
package com.altavo.app

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OutputTest {
    /**
     * Probe text for a two-second 320x240 H.264 clip with AAC audio. It ends in ffmpeg's complaint
     * that no output file was given, and it still counts as readable.
     */
    private val probe = """Input #0, mov,mp4,m4a,3gp,3g2,mj2, from '/x/clip.mp4':
  Metadata:
    encoder         : Lavf59.27.100
  Duration: 00:00:02.00, start: 0.000000, bitrate: 127 kb/s
  Stream #0:0[0x1](und): Video: h264 (High) (avc1 / 0x31637661), yuv420p(progressive), 320x240 [SAR 1:1 DAR 4:3], 45 kb/s, 25 fps
    Metadata:
      handler_name    : VideoHandler
  Stream #0:1[0x2](und): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, mono, fltp, 69 kb/s (default)
At least one output file must be specified"""
    private val dir = Files.createTempDirectory("out").toFile()

    @Test fun probeTextGivesTheStreamsTheirRiskAndTheReportLines() {
        val s = Output.streams(probe)
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", s.container)
        assertTrue(s.readable && !s.rejected)
        // H.264 with audio gets no risk note. A missing audio stream and HEVC video each get one,
        // and in the matroska sample, which has both, the silent-video note is the one given.
        assertNull(s.riskyNote())
        assertEquals("320×240", Output.pictureOf(s.video))
        val silent = Output.streams("Input #0, matroska,webm, from 'a.mkv':\n  Stream #0:0: Video: hevc (Main), yuv420p(tv), 1920x1080, 25 fps")
        assertEquals("الفيديو مفيهوش صوت.", silent.riskyNote())
        assertEquals("الفيديو بكودك HEVC ومشغلات كتير ممكن متشغلوش.",
            Output.streams("  Stream #0:0: Video: hevc (Main), 1920x1080\n  Stream #0:1: Audio: aac").riskyNote())
        // Invalid-data text is rejected, and so is an mp3 input with no duration. Empty text is
        // neither readable nor rejected.
        val invalid = Output.streams("[mov @ 0x1] moov atom not found\n/x/a.mp4: Invalid data found when processing input")
        assertTrue(invalid.rejected && !invalid.readable)
        assertTrue(Output.streams("Input #0, mp3, from 'a.mp3':\n  Duration: N/A").rejected)
        val notRun = Output.streams("")
        assertFalse(notRun.readable || notRun.rejected)
        // The diagnostic keeps four lines of this probe and drops metadata lines such as the
        // handler name.
        assertEquals(4, Output.diagnostic(probe).lines().size)
        assertFalse(Output.diagnostic(probe).contains("handler_name"))
    }

    @Test fun dryRunSelectionPicksTheMergeContainer() {
        // Other log lines are skipped, and the video and audio codec come from the first two of
        // five pipe-separated fields. NA becomes null, and a line with too few fields gives null.
        assertEquals(Output.Codecs("avc1.64001F", "mp4a.40.2"), Output.parseSel("[info] x\navc1.64001F|mp4a.40.2|1280|720|1000\n"))
        assertEquals(Output.Codecs(null, null), Output.parseSel("NA|NA|NA|NA|NA"))
        assertNull(Output.parseSel("nothing|here"))
        // avc1 with mp4a gives mp4, and so do two unknown codecs. VP9 with Opus gives webm, and
        // each mixed pair gives mkv.
        assertEquals("mp4", Output.mergeContainer("avc1.64001F", "mp4a.40.2"))
        assertEquals("mp4", Output.mergeContainer(null, null))
        assertEquals("webm", Output.mergeContainer("vp09.00.40.08", "opus"))
        assertEquals("mkv", Output.mergeContainer("vp9", "mp4a.40.2"))
        assertEquals("mkv", Output.mergeContainer("avc1.4d401f", "opus"))
        // No note is given for an MP4 name in capitals, or for a file with no codecs. A webm file
        // gets a note naming its format.
        assertNull(Output.altContainerNote("MP4", "vp9", "opus"))
        assertNull(Output.altContainerNote("mp3", null, null))
        assertTrue(Output.altContainerNote("webm", "vp9", "opus")!!.startsWith("اتحفظ بصيغة WEBM"))
    }

    @Test fun partialsAreToldFromFinishedFilesAndTheProducedFileIsResolved() {
        // A missing directory has no partials, and neither does one holding only finished files,
        // even names with extra dots. Each subdirectory then holds a single leftover kind: a .part
        // file, a .part fragment, a .ytdl file or a format-tagged name.
        assertFalse(Output.hasPartials(File(dir, "missing")))
        File(dir, "Clip.mp4").writeText("done")
        File(dir, "My.film.mp4").writeText("done")
        assertFalse(Output.hasPartials(dir))
        for (piece in listOf("Clip.mp4.part", "Clip.mp4.part-Frag3", "Clip.mp4.ytdl", "Clip.f137.mp4")) {
            val d = File(dir, piece + "-dir").apply { mkdirs() }
            File(d, piece).writeText("x")
            assertTrue(piece, Output.hasPartials(d))
        }
        val marker = File(dir, "path")
        // resolve reads the marker file. A marker that does not exist yet throws, and so does one
        // naming a file that no longer exists. A full path with a trailing newline and a bare name
        // inside dir both resolve to the file.
        assertThrows(RuntimeException::class.java) { Output.resolve(dir, marker) }
        marker.writeText("${File(dir, "Clip.mp4").path}\n")
        assertEquals(File(dir, "Clip.mp4"), Output.resolve(dir, marker))
        marker.writeText("Clip.mp4")
        assertEquals(File(dir, "Clip.mp4"), Output.resolve(dir, marker))
        marker.writeText("${File(dir, "Gone.mp4").path}\n")
        assertThrows(RuntimeException::class.java) { Output.resolve(dir, marker) }
    }

    @Test fun copiesAreDigestedAndJudgedWholeAndUnchanged() {
        val f = File(dir, "copy")
        val sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // copyWithDigest returns the number of bytes copied and their hex digest. Hashing the
        // written file again gives the same value.
        assertEquals(3L to sha, Output.copyWithDigest(ByteArrayInputStream("abc".toByteArray()), f))
        assertEquals(sha, Output.sha256(f))
        // Going by these cases, the arguments are the expected size, bytes read, copy size, then
        // the two digests. A short copy, a size mismatch and a changed digest each get their own
        // text. An expected size of -1 adds a note that the source gave none, and the digest is
        // shown cut to 16 characters.
        assertEquals("السلامة: النسخة ناقصة — المفروض 5 بايت واتنسخ 3.", Output.integrityText(5, 3, 3, sha, sha))
        assertEquals("السلامة: حجم النسخة (4) مش زي اللي اتقرا (3).", Output.integrityText(3, 3, 4, sha, sha))
        assertEquals("السلامة: بصمة SHA-256 اتغيرت بعد النسخ — النسخة مش سليمة.", Output.integrityText(3, 3, 3, sha, "00"))
        assertEquals("السلامة: النسخة كاملة (3 بايت) ومطابقة، SHA-256: ba7816bf8f01cfea… (المصدر ماقالش الحجم)",
            Output.integrityText(-1, 3, 3, sha, sha))
        // For a rejected probe, the report quotes the probe's error text right after the
        // unreadable verdict.
        val report = Output.inspectText("a.bin", 2, Output.streams("/x: Invalid data found when processing input"), "/x: Invalid data found when processing input", "ok")
        assertTrue(report.contains("النتيجة: ffmpeg مقدرش يقرا الملف. /x: Invalid data found"))
    }

    @Test fun sizesTypesAndTheDoneText() {
        // sizeText takes kilobytes. 512 stays in KB, 1536 is 1.5 MB with one decimal, and 3 × 1024
        // × 1024 is 3.00 GB with two.
        assertEquals("512 KB", Output.sizeText(512))
        assertEquals("1.5 MB", Output.sizeText(1536))
        assertEquals("3.00 GB", Output.sizeText(3L * 1024 * 1024))
        // mime ignores the case of the extension and falls back to octet-stream when there is
        // none. doneText puts the folder, name, picture and size on one line and the note on the
        // next.
        assertEquals("video/mp4", Output.mime("A.MP4"))
        assertEquals("audio/mpeg", Output.mime("a.mp3"))
        assertEquals("application/octet-stream", Output.mime("noext"))
        assertEquals("اتحفظ في Download/AltaVo: a.webm (1280×720 • 2.0 MB)\nملاحظة", Output.doneText("a.webm", 2048, "ملاحظة", "1280×720"))
    }
}
