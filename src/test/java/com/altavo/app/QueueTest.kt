/*
 * Drives the playlist dialog and the download queue through MainActivity against the test site.
 * Chosen playlist items go into downloadQueue, which is mirrored into the dlQueue preference and
 * survives recreation of the activity. The queue is drained one item at a time as downloads finish
 * into History. The tests also cover the quality chip, empty selections, clearing the queue by
 * long press and the cap of 100 on a restored queue.
 */
package com.altavo.app

import android.view.View
import android.widget.CheckBox
import com.altavo.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs 3 (playlist) and 7 (queue).
@RunWith(RobolectricTestRunner::class)
class QueueTest {
    /**
     * Opening a playlist also disables the analyze button, so its re-enabling marks the end of
     * reading the feed.
     */
    private fun MainActivity.openPlaylist(link: String) {
        url.setText(link); uiRoot.view.find("قائمة تشغيل")!!.performClick()
        await { analyze.isEnabled }
    }

    @Test fun chosenPlaylistItemsDownloadOneAfterAnotherInTheChosenQuality() {
        val a = launch()
        a.openPlaylist("$SITE/feed.rss")
        assertTrue(dialogTexts().containsAll(listOf("AltaVo test feed", "1. First clip", "2. Second clip", "المختار: 2 من 2")))
        val chip = dialog!!.window!!.decorView.findViewWithTag<View>("qualityChip")
        // Four taps cycle the chip to audio-only MP3, and both items then come out as MP3.
        repeat(4) { chip.performClick() }
        assertTrue(dialogTexts().contains("الجودة: صوت فقط (MP3)  ▾"))
        tapDialog("أضف للطابور")
        // One item is left because the first is taken off the queue as it starts.
        assertEquals(1, a.downloadQueue.size)
        // Two downloads can take longer than the default minute, so the wait is two minutes. It
        // ends once both are in History and nothing is running.
        await(120_000) { History.list(app).size == 2 && !DownloadBus.state.running }
        assertEquals(setOf("clip1.mp3", "clip2.mp3"), History.list(app).map { it.name }.toSet())
        assertTrue(a.downloadQueue.isEmpty())
    }

    @Test fun emptySelectionAndEmptyPlaylistAreReported() {
        val a = launch()
        a.openPlaylist("$SITE/feed.rss")
        // The select-all box starts checked, so one click clears every item.
        dialog!!.window!!.decorView.findViewWithTag<CheckBox>("selectAll").performClick()
        assertTrue(dialogTexts().contains("المختار: 0 من 2"))
        tapDialog("أضف للطابور")
        assertEquals("ما اخترتش أي فيديو.", a.status.text.toString())
        a.openPlaylist("$SITE/page.html")
        assertEquals("مفيش فيديوهات قدرت أقراها من الرابط ده. لو هو فيديو واحد استخدم «تحليل الرابط».", a.status.text.toString())
    }

    @Test fun queueIsSavedRestoredAdvancedAndClearedAfterConfirmation() {
        val c = start()
        val a = c.get()
        a.analyzeLink("$SITE/long.mp4")
        a.download.performClick()
        // The long download keeps the service busy, so both playlist items stay queued.
        await { DownloadBus.state.running }
        a.openPlaylist("$SITE/feed.rss")
        tapDialog("أضف للطابور")
        assertEquals(2, a.downloadQueue.size)
        assertEquals(View.VISIBLE, a.uiRoot.queueText.visibility)
        // The queue is already saved to preferences before any recreation.
        assertEquals(2, QueueStore.decode(a.prefs.getString("dlQueue", "")!!).size)
        // The rebuilt activity restores both links in order from preferences. When the long
        // download ends, the head starts and one item remains.
        val b = c.recreate().get()
        assertEquals(listOf("$SITE/clip1.mp4", "$SITE/clip2.mp4"), b.downloadQueue.map { it.first })
        await { b.downloadQueue.size == 1 }
        b.uiRoot.queueText.performLongClick()
        tapDialog("مسح الطابور")
        assertTrue(b.downloadQueue.isEmpty())
        assertEquals(View.GONE, b.uiRoot.queueText.visibility)
        // Clearing leaves an empty string under the key rather than removing it.
        assertEquals("", b.prefs.getString("dlQueue", null))
        await { !DownloadBus.state.running }
    }

    @Test fun restoredQueueIsCappedAt100() {
        // The setup block runs before the activity is built. It seeds 150 queued links and turns
        // Wi-Fi-only on while Wi-Fi is off.
        val a = start(waitReady = false) {
            Host.network(wifi = false)
            PendingJob.setWifiOnly(app, true)
            app.getSharedPreferences("vg", 0).edit()
                .putString("dlQueue", QueueStore.encode((1..150).map { "$SITE/v$it.mp4" to "best" })).apply()
        }.get()
        // The head leaves the queue for the network gate, which waits for Wi-Fi here.
        await { dialog != null }
        // The restored queue was cut to 100, and the head left for the gate. That leaves 99,
        // starting at the second link.
        assertEquals(99, a.downloadQueue.size)
        assertEquals("$SITE/v2.mp4", a.downloadQueue.first().first)
    }
}
