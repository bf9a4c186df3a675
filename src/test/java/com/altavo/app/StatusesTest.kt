/*
 * Tests Statuses.list against FolderDocuments trees. It returns images and videos from the
 * .Statuses folder, newest first by modification time, and skips other files. A tree that has no
 * such folder lists its own media, an empty folder gives an empty list and a missing folder gives
 * null.
 */
package com.altavo.app

import com.altavo.stubs.FolderDocuments
import com.altavo.stubs.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    /**
     * Each file's content is its own path text, so its size equals that path's length. That is why
     * the video entry's size is 23.
     */
    private fun file(path: String, modified: Long) = File(FolderDocuments.root, path).apply {
        parentFile!!.mkdirs(); writeText(path); setLastModified(modified)
    }

    @Test fun listGivesImagesAndVideosNewestFirstFromTheStatusesFolder() {
        Host.install(app)
        file("Media/.Statuses/old.jpg", 1_000_000)
        file("Media/.Statuses/new.mp4", 3_000_000)
        file("Media/.Statuses/mid.png", 2_000_000)
        file("Media/.Statuses/.nomedia", 4_000_000)
        file("Media/.Statuses/notes.txt", 5_000_000)
        file("Media/top.jpg", 6_000_000)
        val expected = listOf("new.mp4", "mid.png", "old.jpg")
        // A tree at Media and a tree at .Statuses give the same list. .nomedia, the text file and
        // the image one level up are left out.
        assertEquals(expected, Statuses.list(app, FolderDocuments.treeUri("root/Media"))!!.map { it.name })
        val direct = Statuses.list(app, FolderDocuments.treeUri("root/Media/.Statuses"))!!
        assertEquals(expected, direct.map { it.name })
        assertEquals(Statuses.Entry("root/Media/.Statuses/new.mp4", "new.mp4", "video/mp4", 23), direct[0])
        // A tree without .Statuses lists its own images. An existing empty folder gives an empty
        // list, and a folder that does not exist gives null.
        assertEquals(listOf("top.jpg"), Statuses.list(app, FolderDocuments.treeUri("root/Other").also { file("Other/top.jpg", 1) })!!.map { it.name })
        assertEquals(emptyList<Statuses.Entry>(), Statuses.list(app, FolderDocuments.treeUri("root/Media/.Statuses/empty").also { File(FolderDocuments.root, "Media/.Statuses/empty").mkdirs() }))
        assertNull(Statuses.list(app, FolderDocuments.treeUri("root/Gone")))
    }
}
