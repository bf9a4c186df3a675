/*
 * Runs a local forward proxy that accepts each client on its own daemon thread, reads the request
 * line and all headers, then either tunnels a CONNECT or rewrites and forwards a plain absolute
 * http URL. Both paths go through connectChecked, which resolves the host once, checks every
 * address with isBlocked and dials an IP rather than the name. Refusals go through deny, which
 * counts them in blocked. Call start before reading port, and stop to close the listening socket.
 */
package com.altavo.app

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * A local HTTP CONNECT / plain-HTTP forward proxy.
 *
 * Each target host is resolved once by the proxy (via resolver); the request is
 * refused if any resolved address is local or private, otherwise the proxy dials
 * the resolved IP, not the name.
 */
class SafeProxy(private val resolver: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() }) {
    private var server: ServerSocket? = null
    /** How many blocked/invalid requests this proxy has refused. */
    @Volatile var blocked: Int = 0
    // Throws if start has not run yet.
    val port: Int get() = server!!.localPort

    fun start(): SafeProxy {
        val s = ServerSocket(0, 50, InetAddress.getByName(""))
        server = s
        thread(isDaemon = true) {
            while (!s.isClosed) {
                // A failed accept is swallowed and the loop goes on until stop closes the socket.
                try { val c = s.accept(); thread(isDaemon = true) { handle(c) } } catch (_: Exception) { }
            }
        }
        return this
    }

    fun stop() { server?.close() }

    /** Reads one line without its CR/LF; stops at 8192 characters. */
    private fun readLine(i: InputStream): String? {
        val sb = StringBuilder()
        // A longer line comes back cut at 8192 characters, and the rest of it stays unread in the
        // stream.
        while (sb.length < 8192) {
            val b = i.read(); if (b < 0) return null
            if (b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun deny(o: OutputStream, why: String) {
        // Handler threads call this at the same time, and ++ on a volatile is not atomic, so the
        // lock keeps the count exact.
        synchronized(this) { blocked++ }
        val r = "HTTP/1.1 403 Forbidden\r\nConnection: close\r\nContent-Length: ${why.length}\r\n\r\n$why"
        o.write(r.toByteArray()); o.flush()
    }

    /** Resolve a host and dial by IP; refuse if ANY resolved address is blocked. */
    private fun connectChecked(host: String, port: Int): Socket? {
        val addrs = try { resolver(host) } catch (_: Exception) { return null }
        // Every address is checked before any dial, so a name that resolves to one public and one
        // private address is refused entirely. An empty result is refused too.
        if (addrs.isEmpty() || addrs.any { isBlocked(it) }) return null
        // Tries each address in order, waiting up to 15 seconds for each one.
        for (a in addrs) {
            try {
                val s = Socket(); s.connect(InetSocketAddress(a, port), 15_000)   // dial by IP
                return s
            } catch (_: Exception) { }
        }
        return null
    }

    private fun handle(c: Socket) {
        c.use { sock ->
            val ci = sock.getInputStream(); val co = sock.getOutputStream()
            val reqLine = readLine(ci) ?: return
            val parts = reqLine.split(" ")
            // A malformed request line closes the socket without a reply, and blocked is not
            // incremented.
            if (parts.size < 3) return
            // Read and buffer all header lines before deciding
            val headers = mutableListOf<String>()
            while (true) {
                val h = readLine(ci) ?: return
                if (h.isEmpty()) break
                headers.add(h)
            }
                    if (parts[0].equals("CONNECT", ignoreCase = true)) {
                        val hp = parts[1]; val h = hp.substringBeforeLast(":")
                        // With no colon, substringAfterLast returns the whole string, so
                        // "example.com" fails toIntOrNull and is denied, while "example.com:443"
                        // gives port 443.
                        val p = hp.substringAfterLast(":").toIntOrNull() ?: return deny(co, "")
                        val up = connectChecked(h.trim(), p) ?: return deny(co, "blocked or unreachable")
                        up.use { u ->
                            co.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); co.flush()
                            // Client-to-upstream bytes are copied on a second thread while this
                            // thread copies the replies back. shutdownOutput passes the client's
                            // EOF on to the upstream.
                            val t = thread(isDaemon = true) {
                                try { ci.copyTo(u.getOutputStream(), bufferSize = 8192); u.shutdownOutput() } catch (_: Exception) { }
                            }
                            try { u.getInputStream().copyTo(co, bufferSize = 8192) } catch (_: Exception) { }
                            // The wait is capped at 2 seconds, then use closes the upstream and
                            // the outer use closes the client.
                            t.join(2_000)
                        }
                    } else {
                        val target = try { URI(parts[1]) } catch (e: Exception) { return deny(co, "") }
                        if (target.scheme != "http" || target.host == null) return deny(co, "only http absolute URLs")
                        val tport = if (target.port > 0) target.port else 80
                        val up = connectChecked(target.host.trim(), tport) ?: return deny(co, "blocked or unreachable")
                        val path = (target.rawPath.ifEmpty { "/" }) + (target.rawQuery?.let { "?$it" } ?: "")
                        up.use { u ->
                            val o = u.getOutputStream()
                            o.write("${parts[0]} $path ${parts[2]}\r\n".toByteArray())
                            for (h in headers) {
                                val k = h.substringBefore(":").lowercase()
                                // Header names compare case-insensitively, and the connection
                                // headers are dropped so that the single close header below is the
                                // only one sent.
                                if (k != "proxy-connection" && k != "connection") o.write("$h\r\n".toByteArray())
                            }
                            o.write("Connection: close\r\n\r\n".toByteArray()); o.flush()
                            val t = thread(isDaemon = true) {
                                try { ci.copyTo(u.getOutputStream(), bufferSize = 8192); u.shutdownOutput() } catch (_: Exception) { }
                            }
                            try { u.getInputStream().copyTo(co, bufferSize = 8192) } catch (_: Exception) { }
                            t.join(2_000)
                        }
                    }

        }
    }

    companion object {
        /** True for wildcard, loopback, link-local, site-local and multicast addresses,
         *  CGNAT 100.64.0.0/10, 0.0.0.0/8 and IPv6 ULA fc00::/7. */
        fun isBlocked(addr: InetAddress): Boolean {
            if (addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress
                || addr.isSiteLocalAddress || addr.isMulticastAddress) return true
            val b = addr.address
            if (b.size == 4) {
                if ((b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64) return true // 100.64/10
                if ((b[0].toInt() and 0xFF) == 0) return true                                    // 0.0.0.0/8
            }
            // Masking with 0xFE matches a first byte of both 0xFC and 0xFD.
            if (b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC) return true                     // fc00::/7
            return false
        }
    }
}
