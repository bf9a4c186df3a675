package com.altavo.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Owns the embedded Python + yt-dlp engine.
 *
 *  - python3 runs out of process via libpylaunch.so, with yt-dlp as its script.
 *  - SSL: a cacert.pem bundle is built from the Android system trust store
 *    (/apex/com.android.conscrypt/cacerts or /system/etc/security/cacerts);
 *    the fallback is the bundled Mozilla/certifi bundle.
 *  - The python stdlib is unpacked from assets into a persistent directory under filesDir.
 *  - ffmpeg: <files>/engine/bin/ffmpeg is relinked to nativeLibraryDir/libffmpeg_exec.so
 *    on every init, since nativeLibraryDir can differ per install.
 */
class Engine(private val ctx: Context) {

    private val nativeDir = ctx.applicationInfo.nativeLibraryDir
    private val home = File(ctx.filesDir, "py")          // PYTHONHOME (unpacked python stdlib)
    private val ytdlp = File(ctx.filesDir, "engine/yt-dlp")
    private val ffmpegLink = File(ctx.filesDir, "engine/bin/ffmpeg")
    private val stamp = File(ctx.filesDir, "engine/stamp")
    private val caFile = File(ctx.filesDir, "engine/cacert.pem")

    @Volatile var caSource = "?"   // 'android-system:<dir> (<n> certs)' or 'bundled-mozilla-certifi (...)'

    /** Rebuilds the CA bundle and ffmpeg link, then unpacks the engine unless the stamp matches. */
    fun init() {
        buildCaBundle()
        linkFfmpeg()
        // Unpacking is skipped only when the stamp text matches exactly and the yt-dlp script
        // exists. The CA bundle and ffmpeg link above are rebuilt before this check, so they
        // refresh even when the unpack is skipped.
        if (stamp.exists() && stamp.readText() == "py3.14.0-ytdlp2026.11.23-2-curlcffi0.17.0" && ytdlp.exists()) return
        // fresh unpack
        home.deleteRecursively()
        File(home, "lib").mkdirs()
        ytdlp.parentFile!!.mkdirs()
        ffmpegLink.parentFile!!.mkdirs()

        ZipInputStream(ctx.assets.open("pystdlib.zip")).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                val out = File(File(home, "lib"), e.name)
                // An entry that resolves outside home/lib, such as one containing "../", aborts
                // the whole unpack. The stamp is then not written, so the next init starts over.
                if (!out.canonicalPath.startsWith(File(home, "lib").canonicalPath))
                    throw SecurityException("bad zip entry")
                if (e.isDirectory) { out.mkdirs(); continue }
                out.parentFile!!.mkdirs()
                FileOutputStream(out).use { zis.copyTo(it) }
            }
        }
        ctx.assets.open("yt-dlp").use { input -> FileOutputStream(ytdlp).use { input.copyTo(it) } }
        // The stamp is written last, so an interrupted unpack never leaves a matching stamp
        // behind.
        stamp.writeText("py3.14.0-ytdlp2026.11.23-2-curlcffi0.17.0")
    }

    /**
     * Build cacert.pem from the Android system trust store by concatenating every
     * CERTIFICATE block of the first directory that yields at least 100 certs.
     */
    private fun buildCaBundle() {
        caFile.parentFile!!.mkdirs()
        val sb = StringBuilder(); var n = 0
        for (dir in listOf("/apex/com.android.conscrypt/cacerts", "/system/etc/security/cacerts")) {
            val files = File(dir).listFiles() ?: continue
            // Files are sorted by name so the bundle comes out in the same order on every run.
            for (f in files.sortedBy { it.name }) {
                try {
                    val txt = f.readText()
                    var from = 0
                    while (true) {
                        val s = txt.indexOf("-----BEGIN CERTIFICATE-----", from); if (s < 0) break
                        // If BEGIN has no matching END, scanning of this file stops and only the
                        // complete blocks are kept.
                        val en = txt.indexOf("-----END CERTIFICATE-----", s); if (en < 0) break
                        val te = en + "-----END CERTIFICATE-----".length
                        // The search resumes after the END marker, so a file holding several
                        // certificates yields one block per certificate.
                        sb.append(txt, s, te).append('\n'); n++; from = te
                    }
                } catch (e: Exception) {}
            }
            // A directory with fewer than 100 blocks counts as unusable. Its partial output is
            // discarded before the next directory is tried.
            if (n >= 100) { caSource = "android-system:$dir ($n certs)"; break }
            sb.setLength(0); n = 0
        }
        // When neither directory reaches 100 blocks, the bundled PEM asset is copied in their
        // place.
        if (n < 100) {
            // Fallback: bundled Mozilla CA set.
            ctx.assets.open("cacert-mozilla-certifi-2026.11.20.pem").use { input ->
                FileOutputStream(caFile).use { input.copyTo(it) }
            }
            caSource = "bundled-mozilla-certifi (system store unreadable)"
        } else caFile.writeText(sb.toString())
    }

    /** Point <files>/engine/bin/ffmpeg at nativeLibraryDir/libffmpeg_exec.so. */
    private fun linkFfmpeg() {
        EngineText.relink(ffmpegLink, File(nativeDir, "libffmpeg_exec.so"))
    }

    fun errorOf(stderr: String, code: Int): String =
        EngineText.errorOf(stderr, code)

    // -------------------------------------------------------- process plumbing
    /** Build the python3(launcher) + yt-dlp + args process with the right env. */
    private fun builder(args: List<String>): ProcessBuilder {
        // The launcher runs the yt-dlp file as its script, and the fixed flags come before the
        // caller's args.
        val cmd = mutableListOf(File(nativeDir, "libpylaunch.so").absolutePath,
            ytdlp.absolutePath, "--ignore-config", "--no-cache-dir", "--no-colors",
            "--ffmpeg-location", ffmpegLink.absolutePath)
        cmd.addAll(args)
        val pb = ProcessBuilder(cmd)
        pb.environment().apply {
            put("LD_LIBRARY_PATH", nativeDir)
            put("PYTHONHOME", home.absolutePath)
            put("PYTHONDONTWRITEBYTECODE", "1")      // no .pyc files
            put("PYTHONNOUSERSITE", "1")
            // The child process gets app-private HOME and TMPDIR so anything it writes stays under
            // this app's storage.
            put("HOME", ctx.filesDir.absolutePath)
            put("TMPDIR", ctx.cacheDir.absolutePath)
            // Python's ssl picks up the bundle written by buildCaBundle.
            put("SSL_CERT_FILE", caFile.absolutePath)
        }
        pb.directory(ctx.cacheDir)
        return pb
    }

    /**
     * This holds only the latest process started by run, and cancelCurrent acts only on that one.
     */
    @Volatile private var currentProc: Process? = null

    /** Kill the in-flight process, if any. */
    fun cancelCurrent() { runCatching { currentProc?.destroy() } }

    // -------------------------------------------------------- engine operations
    /** Spawn engine, stream stdout line-by-line to [onLine], wait. Returns (code, stdout, stderr). */
    fun run(args: List<String>, onLine: (String) -> Unit = {}): Triple<Int, String, String> {
        val p = builder(args).start()
        currentProc = p
        try {
            // Drain stderr on a thread so neither pipe can fill its buffer and
            // deadlock on large output.
            val err = StringBuilder()
            val errThread = Thread { p.errorStream.bufferedReader().forEachLine { err.append(it).append('\n') } }
            errThread.start()
            val sb = StringBuilder()
            // onLine runs on the calling thread for each stdout line as it arrives, before the
            // process exits.
            p.inputStream.bufferedReader().forEachLine { sb.append(it).append('\n'); onLine(it) }
            val code = p.waitFor()
            // The join after waitFor ensures err holds all of stderr before it is returned.
            errThread.join()
            return Triple(code, sb.toString(), err.toString())
        } finally { currentProc = null }
    }
    fun selection(q: String, infoFile: File): Output.Choice? {
        val (code, out, _) = run(DownloadArgs.dryRun(q, infoFile))
        if (code != 0) return null
        val sel = Output.parseSel(out) ?: return null
        return Output.Choice(sel, false)
    }

    // Errors carry the full yt-dlp stderr.

    fun version(): String {
        val (code, out, err) = run(listOf("--version"))
        if (code != 0) throw EngineError(errorOf(err, code), err)
        return out.trim()
    }

    fun info(url: String, proxyPort: Int): JSONObject {
        val (code, out, err) = run(listOf(
            "--no-playlist", "--proxy", "http://127.0.0.1:$proxyPort", "-J", url))
        if (code != 0) throw EngineError(errorOf(err, code), err)
        return JSONObject(out)
    }

    fun playlist(url: String, proxyPort: Int): JSONObject {
        val (code, out, err) = run(listOf(
            "--flat-playlist", "--yes-playlist", "--playlist-end", "${Playlist.MAX_ITEMS}",
            "--proxy", "http://127.0.0.1:$proxyPort", "-J", url))
        if (code != 0) throw EngineError(errorOf(err, code), err)
        return JSONObject(out)
    }

    /** Fetch info and store the sanitized copy in the cache; returns the FULL info. */
    fun infoToCache(url: String, proxyPort: Int, cache: InfoCache): JSONObject {
        // The cache is cleared first, so if the fetch fails the cache is left empty.
        cache.clear()
        val info = info(url, proxyPort)
        // A re-parsed copy is used so that removing private keys leaves the returned info
        // untouched.
        val sanitized = JSONObject(info.toString())
        InfoCache.PRIVATE_KEYS.forEach { sanitized.remove(it) }
        cache.store(url, sanitized.toString(), System.currentTimeMillis())
        return info
    }

    /** Diagnostic: runs a Python self-test through the process launcher. */
    fun pythonCheck(): String {
        val p = ProcessBuilder(File(nativeDir, "libpylaunch.so").absolutePath, "-c",
            "import sys,ssl,sqlite3,zlib,hashlib;c=ssl.create_default_context();print(sys.version.split()[0],ssl.OPENSSL_VERSION,'sqlite',sqlite3.sqlite_version,'CAs',c.cert_store_stats().get('x509_ca'));import importlib.util,importlib\nspec=importlib.util.find_spec('curl_cffi')\ntry:\n v=importlib.import_module('curl_cffi').__version__ if spec else 'MISSING'\nexcept Exception as ex:\n v='FAILED '+type(ex).__name__\nprint('curl_cffi',v)")
            .redirectErrorStream(true)
        p.environment().apply {
            put("LD_LIBRARY_PATH", nativeDir)
            put("PYTHONHOME", home.absolutePath)
            put("PYTHONDONTWRITEBYTECODE", "1"); put("PYTHONNOUSERSITE", "1")
            put("SSL_CERT_FILE", caFile.absolutePath)
        }
        val s = p.start(); val out = s.inputStream.bufferedReader().readText().trim(); s.waitFor()
        return out.take(200) + " | CA: $caSource"
    }

    fun probe(f: File): String {
        // The exit code is ignored, and the merged stdout and stderr text is returned.
        val p = ProcessBuilder(File(nativeDir, "libffmpeg_exec.so").absolutePath, "-hide_banner", "-i", f.absolutePath)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText(); p.waitFor(); return out
    }

    fun ffmpegVersion(): String {
        val p = ProcessBuilder(File(nativeDir, "libffmpeg_exec.so").absolutePath, "-version")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText(); p.waitFor()
        return out.lineSequence().firstOrNull() ?: "?"
    }
}
