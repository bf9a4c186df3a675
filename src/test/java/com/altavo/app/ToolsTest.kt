/*
 * Drives three tools from MainActivity: the engine self-test, the technical details dialog and
 * inspecting a local file. Each tool leaves a report that the details dialog shows under a header
 * naming the step, such as self-test or analyze. Sharing sends that exact text. File inspection
 * picks a FolderDocuments file through the document picker and reports the result in a success or
 * error colour.
 */
package com.altavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import com.altavo.stubs.FolderDocuments
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 10 (self-test), 11 (technical details) and 12 (inspect a local file).
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @Test fun selfTestShowsVersionsKeepsThemAsDetailsAndOffersATestDownload() {
        val a = launch()
        a.uiRoot.view.find("فحص المحرك")!!.performClick()
        await { dialog != null }
        // The self-test writes the tool versions into the status before it offers a trial
        // download.
        assertTrue(a.status.text.startsWith("yt-dlp: 2023.03.04\nffmpeg: ffmpeg version 5.1"))
        assertTrue(a.status.text.contains("python: 3."))
        assertTrue(dialogTexts().contains("فحص تحميل تجريبي؟"))
        tapDialog("لا")
        a.uiRoot.view.find("تفاصيل فنية")!!.performClick()
        assertTrue(dialogTexts().any { it.contains("| self-test\nyt-dlp: 2023.03.04") })
    }

    @Test fun detailsShowTheLastReportRedactedAndShareIt() {
        val a = launch()
        a.analyzeLink("$SITE/missing.html")
        assertEquals("الفيديو مش موجود (ممكن يكون اتمسح).", a.status.text.toString())
        a.uiRoot.view.find("تفاصيل فنية")!!.performClick()
        val shown = dialogTexts().single { it.contains("| analyze\nERROR: [generic] None: Unable to download webpage: HTTP Error 404") }
        // A link in the error text keeps its host, but its path is replaced by a placeholder
        // before it is shown.
        assertTrue(shown.contains("https://github.com/<path-removed>"))
        tapDialog("مشاركة")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes through a chooser whose inner intent carries the shown text unchanged.
        assertEquals(shown, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Picks the file through the document picker's result, then waits until the status has changed
     * and no longer shows the in-progress text.
     */
    private fun inspect(a: MainActivity, name: String) {
        a.uiRoot.view.find("فحص ملف")!!.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The status from before the pick is kept, so the text left by an earlier inspection does
        // not end the wait.
        val before = a.status.text
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.documentUri("root/$name")))
        await { a.status.text != before && !a.status.text.startsWith("جارٍ فحص") }
    }

    @Test fun inspectedFileIsReportedByReadabilityAndIntegrity() {
        val a = launch()
        File(siteDir, "clip1.mp4").copyTo(File(FolderDocuments.root, "clip.mp4"))
        File(FolderDocuments.root, "notes.mp4").writeText("not a video at all")
        inspect(a, "clip.mp4")
        assertTrue(a.status.text.contains("الفيديو: h264"))
        assertTrue(a.status.text.contains("320×240"))
        // The copied clip's full byte count and matching digest give the complete-copy text and
        // the success colour.
        assertTrue(a.status.text.contains("السلامة: النسخة كاملة (31973 بايت) ومطابقة"))
        assertEquals(Color.parseColor(UiStyle.SUCCESS), a.status.currentTextColor)
        // A text file with a video extension is unreadable to ffmpeg and is shown in the error
        // colour.
        inspect(a, "notes.mp4")
        assertTrue(a.status.text.contains("النتيجة: ffmpeg مقدرش يقرا الملف"))
        assertEquals(Color.parseColor(UiStyle.ERROR), a.status.currentTextColor)
    }

    @Test fun fileOver15GbIsRefused() {
        val a = launch()
        // setLength gives the file 1.6 billion bytes without writing any content, which is over
        // the limit the refusal names.
        RandomAccessFile(File(FolderDocuments.root, "huge.mp4"), "rw").use { it.setLength(1_600_000_000L) }
        inspect(a, "huge.mp4")
        assertEquals("فشل فحص الملف: الملف كبير أوي للفحص (أكتر من 1.5 جيجا).", a.status.text.toString())
    }
}
