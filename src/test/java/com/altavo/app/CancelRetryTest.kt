package com.altavo.app

import android.app.NotificationManager
import android.view.View
import com.altavo.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 5 (cancel and resume), 6 (retry) and 16 (notifications).
@RunWith(RobolectricTestRunner::class)
class CancelRetryTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun startLong(): MainActivity {
        val a = launch()
        a.analyzeLink("$SITE/long.mp4")
        a.download.performClick()
        await { DownloadBus.state.running && DownloadBus.state.pct in 5..80 }
        return a
    }

    @Test fun cancelKeepsPartialsAndResumeFinishesInTheSameFolder() {
        val a = startLong()
        assertEquals(View.VISIBLE, a.uiRoot.cancelDownload.visibility)
        a.uiRoot.cancelDownload.performClick()
        awaitFinal()
        assertTrue(DownloadBus.state.resumable)
        assertTrue(a.status.text.startsWith("اتلغى التحميل — الملفات الجزئية محفوظة"))
        assertEquals(View.VISIBLE, a.uiRoot.resumeDownload.visibility)
        val dir = PendingJob.dir(a)!!
        val before = DownloadBus.state
        a.uiRoot.resumeDownload.performClick()
        assertEquals(dir.name, shadowOf(app).peekNextStartedService().getStringExtra(DownloadService.EXTRA_DIR))
        awaitFinal(before)
        assertTrue(DownloadBus.state.done)
        assertEquals(File(siteDir, "long.mp4").length() / 1024, History.list(app).single().sizeKb)
    }

    @Test fun resumeWithoutPartialsSaysTheyAreGone() {
        val a = launch()
        PendingJob.save(a, "$SITE/long.mp4", "best", "gone")
        a.uiRoot.resumeDownload.performClick()
        assertEquals("الملفات المؤقتة للتحميل المتقطع مش موجودة (ممكن النظام يكون مسحها). حلل الرابط وحمّل من الأول.", a.status.text.toString())
        assertNull(a.prefs.getString("pendingUrl", null))
    }

    @Test fun progressNotificationCancelsTheDownload() {
        startLong()
        val ongoing = notifications.getNotification(42)
        assertEquals(listOf("إلغاء"), ongoing.actions.map { it.title.toString() })
        ongoing.actions[0].actionIntent.send()
        awaitFinal()
        assertTrue(DownloadBus.state.text.startsWith("اتلغى التحميل"))
    }

    @Test fun retryButtonStartsAFailedDownloadAgain() {
        val a = launch()
        a.analyzeLink("$SITE/broken.mp4")
        a.downloadAt(0)
        assertTrue(DownloadBus.state.error && !DownloadBus.state.resumable)
        assertTrue(a.status.text.startsWith("فشل: الملف الناتج مش سليم"))
        assertEquals(View.VISIBLE, a.uiRoot.retryDownload.visibility)
        val before = DownloadBus.state
        a.uiRoot.retryDownload.performClick()
        assertEquals("$SITE/broken.mp4", shadowOf(app).peekNextStartedService().getStringExtra(DownloadService.EXTRA_URL))
        awaitFinal(before)
        assertTrue(DownloadBus.state.error)
    }

    @Test fun failureNotificationRetriesInTheServiceAndWaitsForWifiOnData() {
        val a = launch()
        a.analyzeLink("$SITE/broken.mp4")
        a.downloadAt(0)
        val failed = notifications.getNotification(43)
        assertEquals("فشل التحميل", failed.extras.getString("android.title"))
        val retry = failed.actions.single { it.title.toString() == "حاول تاني" }.actionIntent
        val before = DownloadBus.state
        PendingJob.setWifiOnly(a, true); Host.network(wifi = false)
        retry.send(); Host.pump()
        assertEquals("مستني الواي فاي", notifications.getNotification(43).extras.getString("android.title"))
        assertTrue(DownloadBus.state === before)
        Host.network(wifi = true)
        retry.send()
        awaitFinal(before)
        assertTrue(DownloadBus.state.error)
    }
}
