/*
 * Tests SafeProxy, a local HTTP proxy that resolves each requested host with an injected resolver.
 * It answers 403 when any resolved address is blocked and counts each refusal. isBlocked is
 * checked directly against fixed address lists, and the proxy itself is checked over a real
 * socket.
 */
package com.altavo.app

import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeProxyTest {
    /**
     * Covers the loopback, zero, private, link-local, shared, multicast, unspecified and
     * unique-local ranges in both IP families. The allowed list includes the first address past
     * the end of the shared range.
     */
    @Test fun localPrivateAndSharedAddressesAreBlocked() {
        for (a in listOf("127.0.0.1", "0.1.2.3", "10.0.0.1", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1",
            "100.127.255.255", "224.0.0.1", "::1", "::", "fd00::1", "fc00::1", "fe80::1"))
            assertTrue(a, SafeProxy.isBlocked(InetAddress.getByName(a)))
        for (a in listOf("198.51.100.10", "8.8.8.8", "100.128.0.1", "2001:db8::1"))
            assertFalse(a, SafeProxy.isBlocked(InetAddress.getByName(a)))
    }

    /** Sends one request through the proxy and returns its status line. */
    private fun ask(proxy: SafeProxy, request: String): String = Socket("127.0.0.1", proxy.port).use { s ->
        s.getOutputStream().write(request.toByteArray())
        s.getInputStream().bufferedReader().readLine()
    }

    @Test fun namesThatResolveToBlockedAddressesAreRefusedAndOthersDialledByAddress() {
        // The resolver returns a public address first and a loopback one second. One blocked
        // address anywhere in the answer is enough to refuse, for plain requests and CONNECT
        // alike.
        val toLoopback = SafeProxy { listOf(InetAddress.getByName("203.0.113.7"), InetAddress.getByName("127.0.0.1")) }.start()
        assertEquals("HTTP/1.1 403 Forbidden", ask(toLoopback, "GET http://sneaky.example/ HTTP/1.1\r\nHost: sneaky.example\r\n\r\n"))
        assertEquals("HTTP/1.1 403 Forbidden", ask(toLoopback, "CONNECT sneaky.example:443 HTTP/1.1\r\n\r\n"))
        // A non-HTTP scheme is refused with the same status. All three refusals add to the
        // counter.
        assertEquals("HTTP/1.1 403 Forbidden", ask(toLoopback, "GET ftp://sneaky.example/ HTTP/1.1\r\n\r\n"))
        assertEquals(3, toLoopback.blocked)
        toLoopback.stop()
        val toSite = SafeProxy { listOf(InetAddress.getByName("198.51.100.10")) }.start()
        // A name that resolves only to the allowed address is forwarded, and the test site's
        // HTTP/1.0 status line comes back.
        assertEquals("HTTP/1.0 200 OK", ask(toSite, "GET http://video.example/page.html HTTP/1.1\r\nHost: 198.51.100.10\r\n\r\n"))
        assertEquals(0, toSite.blocked)
        toSite.stop()
    }
}
