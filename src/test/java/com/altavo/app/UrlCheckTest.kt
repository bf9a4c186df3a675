package com.altavo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlCheckTest {
    @Test fun publicHttpLinksAreAllowed() {
        for (u in listOf("http://198.51.100.10/page.html", "https://example.com/watch?v=1", "https://[2001:db8::1]/v.mp4"))
            assertTrue(u, UrlCheck.isAllowed(u))
    }

    @Test fun localNamesPrivateAddressesCredentialsAndOtherSchemesAreRefused() {
        for (u in listOf("ftp://example.com/a", "https://user:pw@example.com/", "http://localhost/", "http://x.localhost/",
            "http://nas.local/", "http://db.internal/", "http://router.home.arpa/", "http://0.0.0.0/", "http://10.1.2.3/",
            "http://127.0.0.1:8080/", "http://169.254.1.1/", "http://172.20.0.1/", "http://192.168.1.1/", "http://100.100.1.1/",
            "http://[::1]/", "http://[fd12::1]/", "http://[fc00::1]/", "http://[fe80::1]/", "https://example.com/" + "a".repeat(2000)))
            assertFalse(u, UrlCheck.isAllowed(u))
        assertTrue(UrlCheck.isAllowed("http://172.32.0.1/"))
        assertTrue(UrlCheck.isAllowed("http://100.128.0.1/"))
    }

    @Test fun extractTakesTheFirstLinkWithoutTrailingPunctuation() {
        assertEquals("https://example.com/a", UrlCheck.extract("شوف ده: https://example.com/a)، تمام"))
        assertEquals("https://example.com/v?id=2", UrlCheck.extract("(https://example.com/v?id=2). بعدين http://x.com"))
        assertNull(UrlCheck.extract("http://192.168.1.1/cam.mp4"))
        assertNull(UrlCheck.extract("مفيش رابط"))
        assertNull(UrlCheck.extract("https://example.com/ " + "x".repeat(20_000)))
    }
}
