/*
 * Checks the settings dialog: the theme mode buttons, the default quality and the version line.
 * tapTag finds a button by its view tag and pumps the host loop, so the tap's effects land before
 * the next assertion.
 */
package com.altavo.app

import android.view.View
import com.altavo.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Job 15: settings.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun MainActivity.openSettings() { uiRoot.view.find("الإعدادات")!!.performClick() }
    private fun tapTag(tag: String) { dialog!!.window!!.decorView.findViewWithTag<View>(tag).performClick(); Host.pump() }

    @Test fun systemModeFollowsTheDeviceAndOnlyAFlipRecreates() {
        // The device is set to night mode before start, so the system mode already looks dark.
        RuntimeEnvironment.setQualifiers("+night")
        val c = start()
        val a = c.get()
        assertTrue(UiStyle.night)
        a.openSettings()
        assertTrue(dialogTexts().containsAll(listOf("نظام الجهاز", "فاتح", "غامق")))
        // Choosing dark keeps the same activity because the look does not change. Light flips it,
        // which recreates the activity and stores themeMode.
        tapTag("mode:dark")
        assertSame(a, c.get())
        tapTag("mode:light")
        assertNotSame(a, c.get())
        assertFalse(UiStyle.night)
        assertEquals("light", a.prefs.getString("themeMode", null))
    }

    @Test fun defaultQualityIsPreselectedAfterAnalysisAndTheVersionIsShown() {
        val a = launch()
        a.openSettings()
        assertTrue(dialogTexts().contains("AltaVo 1.0.0"))
        // The chosen default quality is preselected in the quality spinner when a later analysis
        // fills it.
        tapTag("quality:audio")
        tapDialog("تم")
        a.analyzeLink("$SITE/page.html")
        assertEquals("صوت فقط (MP3)", a.quality.selectedItem)
    }
}
