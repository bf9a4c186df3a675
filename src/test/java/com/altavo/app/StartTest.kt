/*
 * Checks how MainActivity starts. A splash covers the content until the engine is ready, and a
 * recreated activity does not show it. If the engine cannot be prepared, the status shows the
 * failure, analyze stays disabled and the technical details keep the init report.
 */
package com.altavo.app

import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Job 1: start.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun splashOnFreshStartThenEngineReady() {
        val c = start(waitReady = false)
        val a = c.get()
        // Two children under the content root mean the splash still covers the main view. One
        // child means the splash has been removed.
        assertEquals(2, (a.content as ViewGroup).childCount)
        await { a.ready && (a.content as ViewGroup).childCount == 1 }
        assertTrue(a.analyze.isEnabled)
        assertEquals("جاهز", a.status.text.toString())
        assertFalse(c.recreate().get().content is FrameLayout)
    }

    @Test fun engineFailureShowsItsMessageAndDetails() {
        // Pointing the native library directory at a missing folder makes engine setup fail with
        // ffmpeg reported missing.
        val a = start(waitReady = false) { app.applicationInfo.nativeLibraryDir = File(app.filesDir, "none").path }.get()
        await { a.status.text.isNotEmpty() && a.status.text.startsWith("فشل تجهيز المحرك") }
        assertTrue(a.status.text.contains("ffmpeg binary missing"))
        assertFalse(a.analyze.isEnabled)
        a.uiRoot.view.find("تفاصيل فنية")!!.performClick()
        assertTrue(dialogTexts().any { it.contains("| init\n") && it.contains("ffmpeg binary missing") })
    }
}
