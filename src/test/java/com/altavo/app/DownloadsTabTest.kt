package com.altavo.app

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 14: the downloads tab.
@RunWith(RobolectricTestRunner::class)
class DownloadsTabTest {
    private fun saved(name: String, kb: Int, addedSec: Long) {
        val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name); put(MediaStore.Downloads.RELATIVE_PATH, "Download/AltaVo")
            put(MediaStore.Downloads.DATE_ADDED, addedSec)
        })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(kb * 1024)) }
    }

    private fun MainActivity.names() = downloadsUi.view.texts().filter { it.endsWith(".mp4") || it.endsWith(".mp3") }
    private fun MainActivity.rowOf(name: String): View {
        var v: View = downloadsUi.view.find(name)!!
        while (v.findViewWithTag<View>("open") == null) v = v.parent as View
        return v
    }

    @Test fun savedFilesAreListedSearchedSortedOpenedSharedCopiedAndDeleted() {
        val a = launch()
        saved("old.mp4", 3000, 1_000); saved("new.mp3", 200, 2_000)
        a.prefs.edit().putString("srcLinks", SourceLinks.put("", "old.mp4", "$SITE/page.html")).apply()
        a.content.findViewWithTag<View>("tab1").performClick()
        await { a.names().size == 2 }
        assertEquals(listOf("new.mp3", "old.mp4"), a.names())
        assertTrue(a.downloadsUi.view.texts().contains("2 ملف • \u20663.1 MB\u2069"))
        a.downloadsUi.view.findViewWithTag<EditText>("downloadsSearch").setText("OLD")
        assertEquals(listOf("old.mp4"), a.names())
        a.downloadsUi.view.findViewWithTag<EditText>("downloadsSearch").setText("")
        a.downloadsUi.view.findViewWithTag<View>("sort1").performClick()
        assertEquals(listOf("old.mp4", "new.mp3"), a.names())

        a.rowOf("old.mp4").findViewWithTag<View>("open").performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/mp4", open.type)
        a.rowOf("old.mp4").findViewWithTag<View>("share").performClick()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(open.data, share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))

        a.rowOf("old.mp4").performLongClick()
        tapDialog("نسخ الرابط")
        assertEquals("$SITE/page.html", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        a.rowOf("new.mp3").performLongClick()
        assertFalse(dialogTexts().contains("نسخ الرابط"))
        tapDialog("حذف")
        assertTrue(dialogTexts().contains("حذف new.mp3؟"))
        tapDialog("حذف")
        await { a.names() == listOf("old.mp4") }
        assertEquals("اتمسح new.mp3", a.status.text.toString())

        a.onBackPressed()
        assertEquals(View.VISIBLE, a.uiRoot.view.visibility)
        assertEquals(View.GONE, a.downloadsUi.view.visibility)
    }
}
