package com.altavo.app

import java.net.URI

/**
 * Validates links handed to the app: only http(s) URLs without embedded credentials,
 * pointing at hosts that are neither local names nor private IP literals, pass.
 */
object UrlCheck {
    private val urlRegex = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    const val MAX_LEN = 2000

    /** Pull the first http(s) URL out of any text, or null if there is none or it is
     *  not allowed. */
    fun extract(raw: String?): String? {
        if (raw == null || raw.length > 20000) return null
        val found = urlRegex.find(raw.trim())?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '،', '؛')
        return if (found != null && isAllowed(found)) found else null
    }

    fun isAllowed(u: String): Boolean {
        if (u.length > MAX_LEN) return false
        val uri = try { URI(u) } catch (_: Exception) { return false }
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        if (uri.userInfo != null) return false  // no creds embedded in URL
        val h = uri.host?.lowercase()?.trim('[', ']') ?: return false
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal") ||
            h.endsWith(".home.arpa")) return false
        if (isPrivateIp(h)) return false
        return true
    }

    /** Block IP-literal private/link-local/loopback/CGNAT targets. Hostnames that
     *  *resolve* to these are not checked. */
    private fun isPrivateIp(h: String): Boolean {
        val v4 = h.split(".")
        if (v4.size == 4 && v4.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) {
            val (a, b) = v4[0].toInt() to v4[1].toInt()
            if (a == 0 || a == 10 || a == 127) return true
            if (a == 169 && b == 254) return true // link-local
            if (a == 172 && b in 16..31) return true
            if (a == 192 && b == 168) return true
            if (a == 100 && b in 64..127) return true // CGNAT 100.64/10
            return false
        }
        if (":" in h) { // IPv6 literal
            if (h == "::1" || h == "::") return true
            if (h.startsWith("fc") || h.startsWith("fd") ||
                h.startsWith("fe80") || h.startsWith("fec0")) return true
        }
        return false
    }
}
