/*
 * Checks InfoCache, which keeps one saved analysis tied to a link and answers a lookup with a Hit
 * carrying its file or a Miss carrying a reason. Each test gets a fresh temporary directory and a
 * cache whose entry counts as fresh for 1000 ms.
 */
package com.altavo.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class InfoCacheTest {
    private val dir = Files.createTempDirectory("info").toFile()
    private val cache = InfoCache(dir, maxAgeMs = 1000)
    private val json = """{"title": "t", "formats": []}"""

    private fun miss(reason: String) = InfoCache.Lookup.Miss(reason)

    @Test fun hitForTheSameLinkWithinItsAge() {
        cache.store("u", json, 5000)
        assertEquals(InfoCache.Lookup.Hit(cache.file), cache.lookup("u", 6000))
    }

    @Test fun eachMissSaysWhy() {
        assertEquals(miss("no saved analysis"), cache.lookup("u", 0))
        cache.store("u", json, 5000)
        assertEquals(miss("url changed since analysis"), cache.lookup("v", 5000))
        // The entry was stored at 5000 with an age of 1000. A lookup at 6001 is one past that
        // window, and 4999 shows that a lookup clock earlier than the stored time is also stale.
        assertEquals(miss("saved analysis is stale"), cache.lookup("u", 6001))
        assertEquals(miss("saved analysis is stale"), cache.lookup("u", 4999))
        // With text that is not a number in place of the second metadata line, the lookup reports
        // unreadable metadata rather than stale.
        File(dir, "info.meta").writeText("u\nlater\n")
        assertEquals(miss("unreadable metadata"), cache.lookup("u", 5000))
        // The content is checked too. A playlist result and a result without a formats list both
        // miss as invalid, even when the link and time match.
        cache.store("u", """{"_type": "playlist", "entries": [], "url": "x"}""", 5000)
        assertEquals(miss("saved analysis is invalid"), cache.lookup("u", 5000))
        cache.store("u", """{"title": "no formats here"}""", 5000)
        assertEquals(miss("saved analysis is invalid"), cache.lookup("u", 5000))
    }
}
