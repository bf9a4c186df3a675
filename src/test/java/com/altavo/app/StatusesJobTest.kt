/*
 * Runs the statuses feature from MainActivity. It grants a folder through the document tree
 * picker, lists its images and videos, saves one to the gallery and then saves the rest. Saves are
 * counted through MediaStore queries. The grant is kept in the vg preferences under statusTree,
 * which a later start reads back.
 */
package com.altavo.app

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.altavo.stubs.FolderDocuments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 13: statuses.
@RunWith(RobolectricTestRunner::class)
class StatusesJobTest {
    /**
     * Counts the rows in a MediaStore collection, so each save shows up as one gallery entry.
     */
    private fun rows(uri: android.net.Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test fun grantedFolderIsListedSavedOneByOneThenAllNew() {
        val a = launch()
        val statuses = File(FolderDocuments.root, "Media/.Statuses").apply { mkdirs() }
        // One image and one video, so the two saves land in different MediaStore collections.
        File(siteDir, "poster.jpg").copyTo(File(statuses, "a.jpg"))
        File(siteDir, "clip1.mp4").copyTo(File(statuses, "b.mp4"))
        assertEquals(View.VISIBLE, a.uiRoot.statusGrantBox.visibility)
        a.uiRoot.view.find("اختيار فولدر الحالات")!!.performClick()
        val grant = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.action)
        // Granting the parent Media folder is enough, because the listing finds .Statuses beneath
        // it.
        shadowOf(a).receiveResult(grant.intent, Activity.RESULT_OK,
            Intent().setData(FolderDocuments.treeUri("root/Media")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        await { a.uiRoot.statusRow.childCount == 2 }
        assertEquals(View.VISIBLE, a.uiRoot.statusListBox.visibility)
        assertTrue(a.uiRoot.statusRow.texts().containsAll(listOf("a.jpg", "صورة", "b.mp4", "فيديو")))
        val save = (0 until a.uiRoot.statusRow.childCount).map { a.uiRoot.statusRow.getChildAt(it) }
            .single { it.texts().contains("a.jpg") }.find("حفظ")!!
        save.performClick()
        await { a.status.text.toString() == "اتحفظت في المعرض: a.jpg" }
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        a.uiRoot.statusSaveAll.performClick()
        // The confirmation counts only the unsaved video and says the image saved earlier will be
        // skipped.
        assertTrue(dialogTexts().contains("هيتحفظ 1 حالة جديدة في المعرض تحت فولدر AltaVo (وفيه 1 محفوظة قبل كده هتتخطاها). تكمل؟"))
        tapDialog("حفظ الكل")
        await { a.status.text.toString() == "اتحفظت كل الحالات (1) في المعرض." }
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
        // With nothing new left, save-all reports so straight away, without a dialog.
        a.uiRoot.statusSaveAll.performClick()
        assertEquals("كل الحالات الظاهرة اتحفظت قبل كده — مفيش جديد.", a.status.text.toString())
    }

    @Test fun emptyFolderShowsItsHintAndUnreadableOneTheGrantPromptAgain() {
        // The grant is seeded before the activity starts, so the activity lists the empty folder
        // on its own.
        val a = start {
            File(FolderDocuments.root, "Media").mkdirs()
            app.getSharedPreferences("vg", 0).edit().putString("statusTree", FolderDocuments.treeUri("root/Media").toString()).apply()
        }.get()
        await { a.uiRoot.statusHint.visibility == View.VISIBLE }
        assertTrue(a.uiRoot.statusHint.text.startsWith("مفيش حالات اتشافت لسه"))
        // Deleting the folder leaves the grant unreadable. A refresh then hides the hint and shows
        // the grant prompt again.
        File(FolderDocuments.root, "Media").delete()
        a.uiRoot.statusRefresh.performClick()
        await { a.uiRoot.statusGrantBox.visibility == View.VISIBLE }
        assertEquals(View.GONE, a.uiRoot.statusHint.visibility)
    }
}
