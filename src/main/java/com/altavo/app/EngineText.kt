/*
 * Turns raw yt-dlp stderr into short user-facing messages and sanitized diagnostics, and keeps a
 * symbolic link pointing at the ffmpeg binary. errorOf picks the meaningful lines out of stderr.
 * friendly maps that text to one line by checking keywords in priority order, falling back to
 * stripBoilerplate when nothing matches. redact scrubs text before it is exported. The functions
 * keep no state and can be called in any order; only relink touches the filesystem.
 */
package com.altavo.app

import java.io.File
import java.io.IOException
import java.nio.file.Files

/** Pure text/link helpers (no Android state or lifecycle). */
object EngineText {
    @Throws(IOException::class)
    fun relink(link: File, target: File) {
        // Creates the link's directory first; parentFile is asserted non-null, so a link path with
        // no parent throws NullPointerException.
        link.parentFile!!.mkdirs()
        // Checks the target before deleting anything, so a missing binary leaves any existing link
        // untouched.
        if (!target.exists()) throw RuntimeException("ffmpeg binary missing at ${target.absolutePath}")
        // createSymbolicLink fails when the path already exists, so the old link is removed first.
        Files.deleteIfExists(link.toPath())
        Files.createSymbolicLink(link.toPath(), target.toPath())
        // File.exists follows the link, so this fails when the new link does not resolve to an
        // existing file.
        if (!link.exists()) throw RuntimeException("ffmpeg link broken")
    }

    /**
     * Reduces stderr to at most three lines for display, and falls back to the exit code when
     * nothing usable is left.
     */
    fun errorOf(stderr: String, code: Int): String {
        val lines = stderr.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val errLines = lines.filter { it.startsWith("ERROR:") }
        // Example: lines "WARNING: a", "ERROR: x", "ERROR: y", "ERROR: z" yield "ERROR: y\nERROR:
        // z". If stderr holds only two WARNING lines, the filtered list is empty, so those two
        // WARNING lines are used instead.
        val chosen = when {
            errLines.isNotEmpty() -> errLines.takeLast(2) // last 2 ERROR lines
            else -> lines.filter { !it.startsWith("WARNING:") }.takeLast(3).ifEmpty { lines.takeLast(2) } // no WARNING noise
        }
        // Yields "exit N" only when stderr had no non-blank lines at all.
        return chosen.joinToString("\n").ifEmpty { "exit $code" }
    }

    /** Drops the "ERROR: " prefix and yt-dlp's report/update boilerplate, collapses whitespace, caps at 300 chars. */
    fun stripBoilerplate(s: String): String {
        // Removes every occurrence of the prefix, not just a leading one.
        var t = s.replace("ERROR: ", "")
        // Strip "Please report this issue on ..." + "confirm you are on the latest version" boilerplate.
        t = t.replace(Regex("""(?i);?\s*please report this issue on\s+\S+\s*,?\s*filling out the appropriate issue template\.?"""), "")
        // The \S+ matches whatever command name is printed before -U, and (?i) makes the match
        // ignore case.
        t = t.replace(Regex("""(?i)confirm you are on the latest version using\s+\S+\s*-U\.?"""), "")
        // Whitespace is collapsed after the removals, so the gaps they leave become single spaces;
        // take(300) counts UTF-16 chars.
        t = t.replace(Regex("\\s+"), " ").trim()
        return t.take(300)
    }

    /** Map a yt-dlp error (possibly multi-line) to one friendly Arabic line. */
    fun friendly(raw: String): String {
        // All later checks run on the lowercased copy, so every pattern below is written in
        // lowercase, while the fallback shows the original casing.
        val s = raw.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() // strip ANSI color codes
        val l = s.lowercase()

        // The first matching branch wins, so order settles overlapping cases; for example,
        // "Private video. Sign in" hits the private branch and never the sign-in one.
        return when {
            // DRM is checked before geo.
            l.contains("drm") ->
                "الفيديو محمي بـ DRM ومش هينزل (التطبيق مبيتجاوزش الحماية)."
            l.contains("available in your country") || l.contains("geo restrict") || l.contains("geo-restrict") ->
                "الفيديو ده مش متاح في بلدك (قيد جغرافي). التطبيق مبيتخطاش القيود دي."
            l.contains("confirm your age") || l.contains("age-restricted") || l.contains("age restricted") ->
                "الفيديو ده للكبار بس وبيحتاج تسجيل دخول، والتطبيق مبيدعمش ده."
            // Live/premiere before the format check.
            l.contains("is live") || l.contains("live event") || l.contains("live stream") ||
                l.contains("will begin in") || l.contains("premieres in") ->
                "ده بث مباشر أو لسه ماابتدأش، مش هينفع يتحمل دلوقتي. جرّب بعد ما يخلص."
            l.contains("requested format is not available") ->
                "الجودة اللي اخترتها مش متاحة للفيديو ده. حلل الرابط تاني واختار جودة تانية."
            l.contains("no space left") || l.contains("errno 28") ->
                "مساحة التخزين على الموبايل خلصت. فضّي مساحة وجرّب تاني."
            // TikTok "Unexpected response from webpage request".
            l.contains("tiktok") && l.contains("unexpected response") ->
                "تيك توك رفض الطلب حاليًا (حماية الموقع ضد التحميل التلقائي). التحميل من تيك توك متوقف مؤقتًا وبنشتغل على إصلاحه."
            l.contains("ip address is blocked") ->
                "المنصة حظرت الوصول من الشبكة دي مؤقتًا. جرّب شبكة تانية أو بعد شوية."
            // "Sign in to confirm you're not a bot".
            l.contains("not a bot") ->
                "المنصة طلبت التحقق إنك مش روبوت. جرّب رابط تاني أو بعد شوية."
            // "Private video. Sign in ..." is checked before the generic sign-in case.
            l.contains("private") ->
                "المنصة بتبلّغ إن الفيديو خاص أو مقيّد، والتطبيق مبيلفّش على القيود دي. لو متأكد إنه عام، ممكن يكون تحقق مؤقت — جرّب بعد شوية."
            l.contains("sign in") || l.contains("login") || l.contains("logged-in") ->
                "المنصة طلبت تسجيل دخول أو تحقق. لو الفيديو عام، جرّب بعد شوية أو على شبكة تانية."
            l.contains("video not available") || l.contains("status code 10") ->
                "الفيديو ده مش متاح (اتمسح أو اتقيّد)."
            l.contains("unsupported url") ->
                "الرابط ده مش مدعوم أو مفيهوش فيديو يمكن تحميله."
            // Checked before the HTTP status branches, so a message mentioning both a timeout and
            // "HTTP Error 403" gets this text.
            l.contains("unable to resolve") || l.contains("network") || l.contains("timed out") ->
                "مفيش اتصال بالإنترنت أو الموقع مش متاح."
            // Statuses are matched by yt-dlp's "HTTP Error NNN" wording.
            l.contains("http error 403") ->
                "المنصة رفضت الوصول (خطأ 403). جرّب بعد شوية أو رابط تاني."
            l.contains("http error 429") ->
                "طلبات كتير للمنصة دلوقتي. استنى شوية وجرّب تاني."
            l.contains("http error 404") ->
                "الفيديو مش موجود (ممكن يكون اتمسح)."
            else ->
                "فشل: ${stripBoilerplate(s)}"
        }
    }

    /** Defensive redaction for diagnostics EXPORT/REPORT (drop session tokens/cookie/header/identifier/hex/email/storage-path). */
    fun redact(raw: String): String {
        // ANSI codes are removed first so escape bytes cannot split the patterns below.
        var s = raw.replace(Regex("\u001B\\[[0-9;]*m"), "")

        // Cookie / auth headers: redact to end-of-line.
        s = s.replace(Regex("""(?i)(authorization|cookie|set-cookie|proxy-authorization)\s*[:=]\s*[^\n]*"""), "$1: <redacted>")

        // Drop everything after the host of absolute URLs (path and query string).
        s = s.replace(Regex("""(?i)(https?://[^/\s"'<>)\]]+)[^\s"'<>)\]]*"""), "$1/<path-removed>")

        // Redact common sensitive query params wherever they appear.
        val sensitiveParam = "access_token|refresh_token|token|sessionid|session_id|sid|key|apikey|api_key|" +
            "password|passwd|secret|signature|sig"
        // Runs after URL truncation, so it catches parameters outside absolute URLs, e.g.
        // "token=abc123" becomes "token=<redacted>"; \b keeps "xtoken=1" unmatched.
        s = s.replace(Regex("""(?i)\b($sensitiveParam)=[^\s&"']+"""), "$1=<redacted>")

        // Emails.
        s = s.replace(Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}"""), "<email>")

        // App-private storage path (multi-user) + its /data/data equivalent.
        s = s.replace(Regex("""/data/user/\d+/com\.altavo\.app(?:\.test)?"""), "<app>")
        s = s.replace(Regex("""/data/data/com\.altavo\.app(?:\.test)?"""), "<app>")

        // Shared storage paths.
        s = s.replace(Regex("""/storage/emulated/\d+/[^\s"']*"""), "<storage>")

        // Long hex blobs (session/fingerprint) and long base64/url-safe tokens.
        s = s.replace(Regex("""\b[A-Fa-f0-9]{32,}\b"""), "<hex>")
        // The hex pass runs first, so a 40-char hex run becomes <hex> rather than <long-id>; the
        // placeholders contain no long runs, so earlier replacements survive.
        s = s.replace(Regex("""\b[A-Za-z0-9_-]{40,}\b"""), "<long-id>")
        // Standalone numeric ids of 12+ digits.
        s = s.replace(Regex("""\b\d{12,}\b"""), "<id>")

        // Caps the output at 8000 characters after all replacements, so a long log can drop its
        // tail.
        return s.take(8000)
    }
}
