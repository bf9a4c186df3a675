package com.altavo.app

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 4 (download) and 16 (notifications).
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun videoAndMp3AreSavedToDownloadsWithTheirSourceLink() {
        val a = launch()
        a.analyzeLink("$SITE/page.html")
        a.downloadAt(0)
        assertTrue(DownloadBus.state.done)
        assertTrue(a.status.text.startsWith("اتحفظ في Download/AltaVo: AltaVo_test_clip"))
        assertTrue(a.status.text.contains("320×240"))
        assertEquals(100, a.uiRoot.bar.progress)
        a.downloadAt(1)
        assertTrue(a.status.text.contains("MP3"))
        val saved = History.list(app).map { it.name }
        assertEquals(2, saved.size)
        assertTrue(saved[0].endsWith(".mp3") || saved[1].endsWith(".mp3"))
        val mp4 = saved.first { it.endsWith(".mp4") }
        assertEquals("$SITE/page.html", SourceLinks.get(a.prefs.getString("srcLinks", "")!!, mp4))
        val done = notifications.getNotification(43)
        assertEquals(listOf("مشاركة"), done.actions.map { it.title.toString() })
        assertEquals(Intent.ACTION_VIEW, shadowOf(done.contentIntent).savedIntent.action)
    }
}
