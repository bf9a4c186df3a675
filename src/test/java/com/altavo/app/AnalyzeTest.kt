package com.altavo.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs 2 (analyze a link) and 9 (share into the app).
@RunWith(RobolectricTestRunner::class)
class AnalyzeTest {
    private fun MainActivity.qualities() = (0 until uiRoot.qualityAdapter.count).map { uiRoot.qualityAdapter.getItem(it) }

    @Test fun pageLinkGivesQualitiesInfoCardAndThumbnail() {
        val a = launch()
        a.analyzeLink("$SITE/page.html")
        assertEquals(listOf("أعلى جودة متاحة", "صوت فقط (MP3)"), a.qualities())
        assertEquals(View.VISIBLE, a.quality.visibility)
        assertEquals(View.VISIBLE, a.download.visibility)
        assertTrue(a.info.text.startsWith("AltaVo test clip"))
        assertEquals("اختار الجودة ثم تحميل", a.status.text.toString())
        await { a.uiRoot.infoThumb != null }
        assertEquals(320, a.uiRoot.infoThumb!!.width)
    }

    @Test fun titleWithPercentSignIsShownAsItIs() {
        val a = launch()
        a.analyzeLink("$SITE/percent.html")
        assertTrue(a.info.text.startsWith("Sound at 100%"))
    }

    @Test fun fieldWithoutUsableLinkShowsTheError() {
        val a = launch()
        for (text in listOf("مفيش رابط هنا", "http://192.168.1.5/v.mp4", "http://printer.local/x")) {
            a.url.setText(text); a.analyze.performClick()
            assertEquals("الرابط لازم يبدأ بـ http أو https وعلى موقع خارجي", a.status.text.toString())
            assertEquals(View.GONE, a.quality.visibility)
        }
    }

    private fun shared(text: String) = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun sharedTextIsAnalyzedOnceTheEngineIsReady() {
        val a = start(shared("شوف ده $SITE/page.html.")).get()
        assertEquals("$SITE/page.html", a.url.text.toString())
        await { a.quality.visibility == View.VISIBLE }
        assertNotNull(a.info.text)
        assertTrue(a.info.text.startsWith("AltaVo test clip"))
    }

    @Test fun laterSharedTextWithoutLinkShowsError() {
        val c = start()
        c.newIntent(shared("نص من غير رابط"))
        val a = c.get()
        assertEquals("المحتوى المشارك مفيهوش رابط http/https صالح", a.status.text.toString())
        assertEquals("", a.url.text.toString())
    }
}
