/*
 * Rule tests for the queue side. Playlist decides which links count as playlists, turns playlist
 * JSON into capped unique items and works out how many still fit under the queue cap. QueueStore
 * stores link and quality pairs as tab-separated lines, and SourceLinks keeps the newest link for
 * each file name up to its limit.
 */
package com.altavo.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Playlist, QueueStore and SourceLinks: what goes into the queue and what is kept beside it.
class QueueRulesTest {
    @Test fun playlistLinksAreToldFromSingleVideos() {
        // Only a list parameter without a video id counts as a playlist. A watch link carrying
        // both, or a short link, is treated as a single video.
        assertTrue(Playlist.isPlaylistUrl("https://www.youtube.com/playlist?list=PL1"))
        assertTrue(Playlist.isPlaylistUrl("https://www.youtube.com/watch?list=PL1"))
        assertFalse(Playlist.isPlaylistUrl("https://www.youtube.com/watch?v=a&list=PL1"))
        assertFalse(Playlist.isPlaylistUrl("https://youtu.be/a?list=PL1"))
    }

    @Test fun parseKeepsAllowedUniqueLinksWithTitlesAndDurations() {
        // The entries are a padded title with a fractional duration, one that carries a
        // webpage_url and null title with zero duration, a repeat of the first link, an ftp link
        // and a null.
        val j = JSONObject("""{"title": "T", "entries": [
            {"url": "http://198.51.100.10/a.mp4", "title": " A ", "duration": 59.9},
            {"url": "http://192.168.1.2/b.mp4", "webpage_url": "https://example.com/b", "title": null, "duration": 0},
            {"url": "http://198.51.100.10/a.mp4", "title": "again"},
            {"url": "ftp://x/c"}, null]}""")
        // 59.9 truncates to 59, and a zero duration becomes null. The second item takes its
        // webpage_url, and its null title becomes a default label numbered by position. The
        // repeat, the ftp link and the null entry are dropped.
        assertEquals(listOf(Playlist.Item("http://198.51.100.10/a.mp4", "A", 59), Playlist.Item("https://example.com/b", "فيديو 2", null)), Playlist.parse(j))
        assertEquals("T", Playlist.title(j))
        assertNull(Playlist.title(JSONObject("""{"title": null}""")))
        val many = JSONObject().put("entries", org.json.JSONArray((1..150).map { JSONObject().put("url", "https://example.com/$it") }))
        // 150 entries are cut to MAX_ITEMS, and 3725 seconds is 1 h, 2 min and 5 s.
        assertEquals(Playlist.MAX_ITEMS, Playlist.parse(many).size)
        assertEquals("1:02:05", Playlist.durationText(3725))
    }

    @Test fun roomIsWhatFitsUnderTheCap() {
        // With a cap of 100, 95 queued leaves room for 5 of the 10 wanted, and 10 queued allows
        // all 3. A queue already over the cap gives 0, not a negative.
        assertEquals(5, Playlist.room(100, 95, 10))
        assertEquals(3, Playlist.room(100, 10, 3))
        assertEquals(0, Playlist.room(100, 120, 3))
    }

    @Test fun queueStoreRoundTripsInOrderAndDropsWhatWouldBreakIt() {
        // The pair with a tab in its link is dropped on the way through. The trailing space in the
        // first link survives.
        val q = listOf("https://a/1 " to "best", "bad\tone" to "720", "https://b/2" to "audio")
        assertEquals(listOf("https://a/1 " to "best", "https://b/2" to "audio"), QueueStore.decode(QueueStore.encode(q)))
        // decode splits each line only at its first tab, so a quality may contain tabs. Lines
        // without a tab, blank lines and lines with an empty link are skipped.
        assertEquals(listOf("x" to "a\tb"), QueueStore.decode("x\ta\tb\nno-tab\n\n\tempty-id"))
    }

    @Test fun sourceLinksKeepTheNewestPerNameUpToTheCap() {
        // Putting an existing name replaces its link and moves it to the front. A name containing
        // a tab is refused and the table is returned unchanged, and an entry with an empty link
        // reads as null.
        var t = SourceLinks.put("", "a.mp4", "https://one")
        t = SourceLinks.put(t, "b.mp4", "https://two")
        t = SourceLinks.put(t, "a.mp4", "https://three")
        assertEquals("a.mp4\thttps://three\nb.mp4\thttps://two", t)
        assertEquals(t, SourceLinks.put(t, "c\t.mp4", "https://x"))
        assertNull(SourceLinks.get("a.mp4\t", "a.mp4"))
        // Sixty puts leave MAX lines with the newest kept. Older names such as 10 are gone.
        val full = (1..60).fold("") { acc, i -> SourceLinks.put(acc, "$i.mp4", "https://$i") }
        assertEquals(SourceLinks.MAX, full.lines().size)
        assertEquals("https://60", SourceLinks.get(full, "60.mp4"))
        assertNull(SourceLinks.get(full, "10.mp4"))
    }
}
