/*
 * Runs one media download at a time as a foreground service. A start or retry intent passes a URL,
 * a quality key and a work-directory name to beginJob, which posts the ongoing notification, takes
 * a wake lock and moves the work to a background thread. runJob makes sure a usable cached
 * analysis exists and builds the engine arguments. It then turns each line of engine output into
 * DownloadBus updates and notification progress, probes the result and copies it into shared
 * Downloads. The volatile flags are shared by the intent handler, the job thread and two watcher
 * threads, and every job ends in finish or stopQuietly.
 */
package com.altavo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class DownloadService : Service() {

    /**
     * Set by beginJob and cleared only by finish or stopQuietly; it blocks a second start while a
     * job runs and keeps the stall watcher looping.
     */
    @Volatile private var running = false
    /**
     * Written on the intent thread by ACTION_CANCEL and read by runJob's catch block, where it
     * picks the message and whether the service stops without a final notification.
     */
    @Volatile private var cancelled = false
    /**
     * Set once a post-processing line appears, so the stall watcher stops counting silence during
     * merging.
     */
    @Volatile private var mergePhase = false
    /**
     * Set only by the stall watcher, just before it cancels the engine, so the catch block can
     * tell a stall from any other failure.
     */
    @Volatile private var stalled = false
    /**
     * Wall-clock millis of the last engine output line; while it is 0 the stall check never fires.
     */
    @Volatile private var lastOutputAt = 0L
    /**
     * Held for the length of one job and released by finish or stopQuietly.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // Boot the engine only when a job actually starts, not at app launch.
    private val engine: Engine by lazy { Engine(application) }
    /**
     * Started on first use; its port is passed both to the analysis refresh and to the download
     * arguments.
     */
    private val proxy: SafeProxy by lazy { SafeProxy().start() }
    private val infoCache: InfoCache by lazy { InfoCache(cacheDir) }
    private val nm: NotificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    // Title of the current job, shown on the progress notifications.
    @Volatile private var jobTitle: String = "AltaVo"

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val u = intent.getStringExtra(EXTRA_URL)
                val q = intent.getStringExtra(EXTRA_Q)
                val dirName = intent.getStringExtra(EXTRA_DIR)
                // A start with a missing extra, or any start while a job is running, is dropped;
                // the running job carries on untouched.
                if (u == null || q == null || dirName == null || running) {
                    // Bad or duplicate start request: stop unless a job is running.
                    if (!running) stopSelf()
                    return START_NOT_STICKY
                } else { beginJob(u, q, dirName); return START_NOT_STICKY }
            }
            ACTION_RETRY -> {
                val u = intent.getStringExtra(EXTRA_URL)
                val q = intent.getStringExtra(EXTRA_Q)
                // Retry needs a URL and quality and no running job; the directory extra is
                // optional and may be null.
                if (u != null && q != null && !running) {
                    // Same entry gate as a fresh start: if WiFi-only is on and
                    // the only connection is metered cellular, don't let
                    // "Retry" quietly start downloading on data.
                    if (NetGuard.gate(PendingJob.getWifiOnly(this), NetGuard.unmetered(this))
                        == NetGuard.Gate.BLOCK_UNTIL_WIFI) {
                        // The channel must exist before notify; beginJob has not run yet on this
                        // path.
                        channel()
                        // Uses NOTIF_DONE with ongoing false, because nothing is in the foreground
                        // here and the notice should stay after the service stops.
                        nm.notify(NOTIF_DONE, notif(0,
                            "وضع «واي فاي بس» شغال والشبكة الحالية باقة موبايل. " +
                            "التحميل مش هيبدأ غير على واي فاي — افتح التطبيق لما توصل شبكة وكمّل من هناك.",
                            false, "مستني الواي فاي"))
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    val wantDir = intent.getStringExtra(EXTRA_DIR)
                    // Keep the old dir only if it still holds partial files;
                    // otherwise Retry picks a fresh dir name.
                    val keepPartials = wantDir != null &&
                        Output.hasPartials(File(cacheDir, "dl/$wantDir"))
                    // The lambda supplies a fallback name made of the first 12 characters of a
                    // random UUID string, i.e. 8 hex digits, a hyphen and 3 hex digits.
                    val dirName = Retry.target(
                        wantDir, keepPartials) { UUID.randomUUID().toString().take(12) }.dirName
                    beginJob(u, q, dirName)
                    return START_NOT_STICKY
                }
                if (!running) stopSelf()
                return START_NOT_STICKY
            }
            // The flag is set before the engine is cancelled, so runJob's catch already sees
            // cancelled as true; the job thread, not this handler, stops the service.
            ACTION_CANCEL -> { cancelled = true; engine.cancelCurrent(); return START_NOT_STICKY }
        }
        // Reached for a null intent or an unknown action.
        if (!running) stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Runs on the main thread and must reach startForeground promptly, because callers launch the
     * service with startForegroundService.
     */
    private fun beginJob(u: String, q: String, dirName: String) {
        running = true
        cancelled = false
        channel()
        startForeground(NOTIF, notif(-1, "بدء التحميل...", true))
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "altavo:download")
        // Not reference-counted, so one release frees it; the timeout of 14,400,000 ms (4 hours)
        // releases it even if finish is never reached.
        wl.setReferenceCounted(false)
        wl.acquire(4 * 60 * 60 * 1000L)
        wakeLock = wl
        // Reuse the same dir on retry so already-downloaded fragments survive.
        val dir = File(cacheDir, "dl/$dirName")
        dir.mkdirs()
        // The job blocks on the engine, so it runs on its own thread.
        thread { runJob(u, q, dir) }
    }

    /**
     * Any Throwable from analysis, download, probe or save lands in the single catch block, which
     * decides between a resumable stop and a full failure.
     */
    private fun runJob(u: String, q: String, dir: File) {
        // Holds the path of the produced file: handed to the engine and read
        // back by Output.resolve.
        val pathMarker = File(cacheDir, "dl/${dir.name}.path")
        try {
            engine.init()
            // نحمّل من الكاش بس. لو مفيش كاش صالح لنفس الرابط نحلّل الأول
            // وبعدين نحمّل.
            var lookup = infoCache.lookup(u, System.currentTimeMillis())
            // Only a Miss triggers a new analysis; a Hit goes straight to format selection with
            // the cached info file.
            if (lookup is InfoCache.Lookup.Miss) {
                progress(-1, "جارٍ تحديث التحليل قبل الاستكمال...")
                jobTitle = "AltaVo"
                // حارس مهلة التحليل: لو التحليل عدّى المهلة بنلغيه.
                val done = AtomicBoolean(false)
                val timedOut = AtomicBoolean(false)
                // This watcher always sleeps the full timeout, even when the analysis finishes
                // early; in that case it just exits without doing anything.
                thread {
                    Thread.sleep(ANALYZE_TIMEOUT_MS)
                    // Only one side can flip done: if the analysis finishes first, the watcher's
                    // compareAndSet fails and it never cancels a later engine call; if the watcher
                    // wins, the analysis side sees its own compareAndSet fail and counts a timeout.
                    if (done.compareAndSet(false, true)) {
                        timedOut.set(true)
                        engine.cancelCurrent()
                    }
                }
                try {
                    engine.infoToCache(u, proxy.port, infoCache)
                } finally { if (!done.compareAndSet(false, true)) timedOut.set(true) }
                if (timedOut.get())
                    throw RuntimeException("انتهت مهلة تحديث التحليل (دقيقتين).")
                // The cache is read again after the refresh, and a second Miss fails the job with
                // the reason reported by the lookup.
                lookup = infoCache.lookup(u, System.currentTimeMillis())
                if (lookup is InfoCache.Lookup.Miss) {
                    throw RuntimeException("التحليل اتجدد ومش صالح للتحميل. (${lookup.reason})")
                }
            }
            // Every Miss path above either throws or rebinds lookup, so only a Hit reaches this
            // cast.
            val hit = lookup as InfoCache.Lookup.Hit

            // Title is cut to 80 characters; a blank title, a missing key or unreadable JSON all
            // fall back to the default.
            jobTitle = try { JSONObject(hit.file.readText()).optString("title", "").take(80).ifBlank { "AltaVo" } } catch (e: Throwable) { "AltaVo" }
            // نختار الصيغ مقدمًا ونثبت الاختيار في الـ args.
            val choice = if (q == "audio") null else engine.selection(q, hit.file)
            val pickedPair = choice?.use?.let { it.v to it.a }
            // حاوية الدمج بتتحدد حسب الفيديو والصوت المختارين.
            val merge = if (q == "audio" || q.startsWith("fmt:")) "mp4"
                        else Output.mergeContainer(pickedPair?.first, pickedPair?.second)
            val args = DownloadArgs.build(proxy.port, dir.absolutePath, q,
                hit.file, pathMarker, merge, choice != null && choice.compat)
            // These are reset before the new watcher starts, so values left from an earlier job
            // cannot trigger a stall at once.
            lastOutputAt = System.currentTimeMillis()
            mergePhase = false
            stalled = false
            // مراقب خمول: 5 دقايق من غير ولا سطر إخراج = تعليق، فنلغي التحميل.
            // أثناء الدمج الإخراج بيسكت طبيعي، فالمراقب مش بيحسب المرحلة دي.
            thread {
                // A 15-second poll means a stall is caught between 5:00 and 5:15 after the last
                // line; the loop ends once finish or stopQuietly clears running.
                while (running) {
                    Thread.sleep(15_000)
                    if (!mergePhase && lastOutputAt > 0 &&
                        System.currentTimeMillis() - lastOutputAt > STALL_TIMEOUT_MS) {
                        stalled = true
                        engine.cancelCurrent()
                        break
                    }
                }
            }
            // Blocks until the engine exits; the callback refreshes lastOutputAt for every line,
            // including lines that are not progress.
            val (code, _, err) = engine.run(args) { line ->
                lastOutputAt = System.currentTimeMillis()
                val p = Progress.parse(line)
                // When a progress line has no percentage, the bus gets 0 while the notification
                // gets -1, which shows an indeterminate bar.
                if (p != null) {
                    val msg = Progress.statusText(p)
                    val warn = "$msg ${Progress.TWO_STREAM_NOTE}"
                    DownloadBus.update(DownloadBus.State(true, p.pct ?: 0, warn))
                    nm.notify(NOTIF, notif(p.pct ?: -1, msg, true, jobTitle))
                } else if (line.startsWith("[Merger]") || line.startsWith("[ExtractAudio]")
                    || line.startsWith("[VideoRemuxer]") || line.startsWith("[Fixup")) {
                    mergePhase = true // الإخراج بيسكت أثناء الدمج
                    progress(100, "جارٍ الدمج والتجهيز...")
                }
            }
            // A non-zero exit, including one caused by a cancel from the user or a watcher,
            // becomes an EngineError and is handled by the catch below.
            if (code != 0) {
                throw EngineError(engine.errorOf(err, code), err)
            }
            val file = Output.resolve(dir, pathMarker)
            // Integer division truncates, so for example 1,500,000 bytes gives 1464 KB.
            val sizeKb = file.length() / 1024
            // Probe the produced file and refuse to save it if the probe
            // rejects it.
            val probed = engine.probe(file)
            val streams = Output.streams(probed)
            // Rejection throws before anything is written to Downloads; the work directory
            // survives, so the catch may still offer a resume.
            if (streams.rejected)
                throw EngineError("الملف الناتج مش سليم ومتحفظش (الفحص رفضه). " +
                    (streams.container ?: ""), Output.diagnostic(EngineText.redact(probed)))
            val savedUri = saveToDownloads(file)
            // Priority: the alternate-container note first, then the unreadable-probe note, then
            // riskyNote.
            val note = Output.altContainerNote(file.extension, pickedPair?.first, pickedPair?.second)
                ?: if (!streams.readable) "مقدرتش أفحص محتوى الملف بعد الحفظ"
                   else streams.riskyNote()
            // The cache copy is removed only after saveToDownloads succeeded, and clearing
            // PendingJob stops the app from offering a resume.
            dir.deleteRecursively()
            pathMarker.delete()
            PendingJob.clear(this, false)
            val picture = if (q == "audio") "MP3" else Output.pictureOf(streams.video)
            val doneText = Output.doneText(file.name, sizeKb, note, picture)
            DownloadBus.update(DownloadBus.State(false, 100, doneText, done = true))
            // نسجّل رابط الصفحة المصدر للملف ده.
            try {
                // srcLinks is one string in the vg preferences, rewritten through SourceLinks.put
                // with the file name and the source URL.
                val p = getSharedPreferences("vg", MODE_PRIVATE)
                p.edit().putString("srcLinks",
                    SourceLinks.put(p.getString("srcLinks", "") ?: "", file.name, u)).apply()
            } catch (_: Throwable) { /* مش لازم يطيح التحميل لو التسجيل فشل */ }
            // The final notification opens and shares the saved MediaStore Uri, since the cache
            // file was just deleted.
            finish("اكتمل التحميل", file.name, savedUri to file.name)
        } catch (e: Throwable) {
            // The marker is removed on every failure, while partial fragments in dir are kept or
            // deleted below.
            pathMarker.delete()
            // Partial files left in the dir can be resumed later.
            val resumable = Output.hasPartials(dir)
            if (resumable) {
                // Saving the directory name lets the app resume into the same folder later.
                PendingJob.save(this, u, q, dir.name)
                val msg = if (cancelled) "اتلغى التحميل — الملفات الجزئية محفوظة، دوس «أكمل التحميل» في التطبيق لو عايز تكمّل."
                          else if (stalled) "الاتصال جمّد أكتر من 5 دقايق من غير ولا بايت، فالتطبيق وقف التحميل عشان مايفضلش معلق.\nالملفات الجزئية محفوظة — دوس «أكمل التحميل» لما النت يظبط."
                          else EngineText.friendly(e.message ?: "") +
                              "\nالتحميل مكتملش — دوس «أكمل التحميل» وهيكمّل من حيث وقف لو المصدر بيسمح بكده."
                DownloadBus.update(DownloadBus.State(false, 0, msg, error = true, resumable = true))
                // A user cancel posts no final notification; other failures get a retry action
                // that carries dir.name, so Retry can keep the partials.
                if (cancelled) stopQuietly() else finish("التحميل وقف", "افتح AltaVo ودوس «أكمل التحميل» لو المصدر بيسمح بالاستكمال",
                    retry = Triple(u, q, dir.name))
            } else {
                // With no partials left there is nothing to resume, so the directory goes and the
                // retry action carries a null dir, which leads to a fresh name.
                dir.deleteRecursively()
                val msg = if (cancelled) "اتلغى التحميل." else if (stalled)
                    "الاتصال جمّد أكتر من 5 دقايق من غير ولا بايت، فالتطبيق وقف التحميل. دوس «حاول تاني» لما النت يظبط."
                    else EngineText.friendly(e.message ?: "")
                DownloadBus.update(DownloadBus.State(false, 0, msg, error = true))
                if (cancelled) stopQuietly() else finish("فشل التحميل", msg.take(120), retry = Triple(u, q, null))
            }
        }
    }

    /**
     * Negative pct is clamped to 0 for the bus, but the notification gets the raw value, so -1
     * shows an indeterminate bar.
     */
    private fun progress(pct: Int, text: String) {
        DownloadBus.update(DownloadBus.State(true, pct.coerceAtLeast(0), text))
        nm.notify(NOTIF, notif(pct, text, true, jobTitle))
    }

    private fun finish(title: String, text: String, openFile: Pair<Uri, String>? = null,
                       retry: Triple<String, String, String?>? = null) {
        running = false
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) { }
        wakeLock = null
        // Removing the ongoing NOTIF first, then posting under NOTIF_DONE, leaves the final notice
        // visible after the service stops.
        stopForeground(true)
        nm.notify(NOTIF_DONE, notif(0, text, false, title, openFile, retry))
        stopSelf()
    }

    // إيقاف من غير إشعار نهائي — بيتستخدم لما المستخدم يلغي.
    private fun stopQuietly() {
        running = false
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Throwable) { }
        wakeLock = null
        stopForeground(true)
        stopSelf()
    }

    /**
     * Creating a channel with an existing id has no further effect, so this is called before each
     * path that posts.
     */
    private fun channel() {
        nm.createNotificationChannel(NotificationChannel(CH, "التحميلات", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * The tap action opens the saved file with a read grant when openFile is given, and otherwise
     * brings MainActivity to the front.
     */
    private fun notif(pct: Int, text: String, ongoing: Boolean,
                      title: String = "AltaVo",
                      openFile: Pair<Uri, String>? = null,
                      retry: Triple<String, String, String?>? = null): Notification {
        // Request codes 0 to 3 keep the four PendingIntents apart; FLAG_UPDATE_CURRENT makes a
        // reused code carry the latest extras, for example the newest retry target.
        val open = PendingIntent.getActivity(this, 0,
            if (openFile != null)
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(openFile.first, Output.mime(openFile.second))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            else
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
        if (ongoing) {
            // pct below 0 means indeterminate; 0 to 100 fills a determinate bar.
            if (pct < 0) b.setProgress(0, 0, true) else b.setProgress(100, pct, false)
            val cancel = PendingIntent.getService(this, 1,
                Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(null, "إلغاء", cancel).build()) // "Cancel"
        }
        if (openFile != null) {
            val share = PendingIntent.getActivity(this, 2,
                Intent(Intent.ACTION_SEND).setType(Output.mime(openFile.second))
                    .putExtra(Intent.EXTRA_STREAM, openFile.first)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(null, "مشاركة", share).build()) // "Share"
        }
        // retry.third may be null, and the retry branch of onStartCommand then reads EXTRA_DIR as
        // null.
        if (retry != null) {
            // زرار «حاول تاني» بيبعت نفس الرابط والجودة والمجلد للخدمة تاني.
            val pi = PendingIntent.getService(this, 3,
                Intent(this, DownloadService::class.java).setAction(ACTION_RETRY)
                    .putExtra(EXTRA_URL, retry.first).putExtra(EXTRA_Q, retry.second)
                    .putExtra(EXTRA_DIR, retry.third),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(null, "حاول تاني", pi).build())
        }
        return b.build()
    }

    /**
     * Inserts a MediaStore Downloads row, then streams the cache file into it; if the copy fails,
     * the row is deleted and the error rethrown into runJob's catch.
     */
    private fun saveToDownloads(f: File): Uri {
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, f.name)
            put(MediaStore.Downloads.MIME_TYPE, Output.mime(f.name))
            // The file lands under Download/AltaVo in shared storage. Its name comes from the
            // produced file.
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/AltaVo")
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw RuntimeException("تعذر حفظ الملف")
        try {
            contentResolver.openOutputStream(uri)!!.use { out ->
                FileInputStream(f).use { it.copyTo(out) }
            }
        } catch (e: Throwable) { contentResolver.delete(uri, null, null); throw e }
        return uri
    }

    companion object {
        const val ACTION_START = "com.altavo.app.action.START"
        const val ACTION_CANCEL = "com.altavo.app.action.CANCEL"
        const val ACTION_RETRY = "com.altavo.app.action.RETRY"
        const val EXTRA_URL = "url"
        const val EXTRA_Q = "q"
        const val EXTRA_DIR = "dir"
        /**
         * NOTIF is the ongoing progress notification tied to startForeground, and NOTIF_DONE holds
         * the final or blocking notices.
         */
        private const val NOTIF = 42
        private const val NOTIF_DONE = 43
        private const val CH = "downloads"
        // سقف مراقب الخمول: 5 دقايق من غير ولا سطر إخراج = الوصول مش بيستجيب.
        private const val STALL_TIMEOUT_MS = 5 * 60 * 1000L
        // سقف تحديث التحليل قبل الاستكمال (دقيقتين).
        private const val ANALYZE_TIMEOUT_MS = 120_000L

        /**
         * Uses startForegroundService, which relies on beginJob calling startForeground; the
         * ACTION_START branch stops the service when it drops the request.
         */
        fun start(ctx: Context, url: String, q: String, dirName: String) {
            val i = Intent(ctx, DownloadService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_Q, q).putExtra(EXTRA_DIR, dirName)
            ctx.startForegroundService(i)
        }
    }
}
