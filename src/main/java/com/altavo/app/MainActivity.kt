/*
 * Main screen of a video downloader: it analyzes a pasted or shared link, picks a quality and
 * hands the download to a foreground service, whose progress it mirrors through DownloadBus.
 * Downloads that arrive while one is running go into a FIFO queue that is saved to preferences and
 * restored after process death. The screen advances the queue when the service reports a final
 * result. Before each start, a network gate decides between starting, a metered-data confirmation
 * and waiting for an unmetered network. The same screen also shows saved files, inspects a local
 * file with the engine's probe, and lists and saves media from a user-granted status folder.
 */
package com.altavo.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class MainActivity : Activity() {
    /**
     * Built lazily on first use. onCreate calls engine.init() on a background thread, and every
     * engine call first checks ready so nothing reaches an uninitialized engine.
     */
    internal val engine: Engine by lazy { Engine(application) }
    /**
     * ready and initError are written by the init thread and polled by the waiting threads in
     * prefillFromIntent and restoreQueue. Volatile makes those writes visible across threads;
     * exactly one of them ends up set once init finishes.
     */
    @Volatile internal var ready = false
    @Volatile private var initError: String? = null
    /**
     * The last technical report (self-test, analyze, playlist, inspect or init failure). The
     * details dialog shows it and shares it; each new report replaces the old one.
     */
    @Volatile private var details = ""
    /**
     * Set by startDownload. Retry reuses it, and renderBus only offers the retry button when it is
     * non-null.
     */
    @Volatile private var lastAttempt: Pair<String, String>? = null  // آخر (url, quality) — زر إعادة المحاولة
    /**
     * While true, the metered-data confirmation is skipped. It is set only when the user approves
     * with a non-empty queue, and renderBus clears it once the queue drains.
     */
    @Volatile private var meteredOk = false  // المستخدم وافق إنه يحمّل على بيانات الموبايل (لسه شغال)
    /**
     * Only its port is used, passed to the engine's info and playlist calls.
     */
    private val proxy: SafeProxy by lazy(ProxyStarter)

    /**
     * Non-null exactly while a default-network callback is registered. The callback also checks it
     * before starting, so clearing it cancels a pending auto-start.
     */
    private var wifiWait: ConnectivityManager.NetworkCallback? = null
    /**
     * Initial spinner entries before any analysis. They pair by index with the initial keys below.
     */
    private val labels = listOf("أعلى جودة متاحة", "صوت فقط (MP3)")
    /**
     * Parallel to the spinner entries: doDownload reads keys[selectedItemPosition]. showQualities
     * replaces both together so the indexes stay aligned.
     */
    @Volatile private var keys: List<String> = listOf("best", "audio")  // تُملأ ديناميكياً من التحليل

    internal lateinit var uiRoot: MainUi
    internal lateinit var downloadsUi: DownloadsUi
    private lateinit var tabs: AppTabs
    internal lateinit var url: EditText; internal lateinit var info: TextView; internal lateinit var status: TextView; private lateinit var bar: ProgressBar
    internal lateinit var quality: Spinner; internal lateinit var analyze: Button; internal lateinit var download: Button

    /**
     * Cache directory handed to engine.infoToCache. It lives under the app's cacheDir.
     */
    private val infoCache: InfoCache by lazy { InfoCache(cacheDir) }
    /**
     * PICK and GRANT_STATUSES are the request codes matched in onActivityResult. They must differ
     * from each other and from the notification-permission code.
     */
    private val PICK = 4711
    private val GRANT_STATUSES = 4712
    /**
     * One private preferences file holds these keys: themeMode, defaultQ, lastQ, dlQueue,
     * statusTree, savedStatusMarks and srcLinks.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("vg", Context.MODE_PRIVATE) }
    /**
     * The full list from the last successful status load, not only the 30 that get thumbnails.
     * Save-all works from this list.
     */
    @Volatile private var lastStatusList: List<Statuses.Entry> = emptyList()

    /**
     * Stored through PendingJob rather than prefs, so every reader of that flag sees the same
     * value the switch and the settings dialog write.
     */
    private var wifiOnlyPref: Boolean
        get() = PendingJob.getWifiOnly(this)
        set(v) = PendingJob.setWifiOnly(this, v)

    /**
     * Replaces keys and adapter entries in one step, then preselects. The saved default quality
     * wins; the last used quality is the fallback when no default is set. Qualities.preselectIndex
     * maps that key to an index in the new list.
     */
    internal fun showQualities(o: List<Qualities.Option>) {
        keys = o.map { it.key }
        uiRoot.qualityAdapter.clear(); uiRoot.qualityAdapter.addAll(o.map { it.label }); uiRoot.qualityAdapter.notifyDataSetChanged()
        quality.setSelection(Qualities.preselectIndex(keys, prefs.getString("defaultQ", null) ?: prefs.getString("lastQ", null)))
    }

    private fun hideKeyboard() {
        try { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(url.windowToken, 0) } catch (_: Throwable) {}
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(10) gives 27.5, which
     * becomes 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Each entry is (url, quality key). ArrayDeque is not synchronized; every shown mutation runs
     * on the main thread, whether from a click handler, a dialog action or a ui block.
     */
    internal val downloadQueue = ArrayDeque<Pair<String, String>>()  // تحميلات مستنية (URL, quality)

    /**
     * The order matters. The theme comes first so colors are right on the first draw. The view
     * aliases are set before anything touches status or bar. renderBus runs before restoreQueue so
     * restoreQueue's running check sees the service's current state.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // الثيم الأول — قبل أي تبويب يترسم، عشان الألوان تكون صح من أول رسمة
        Theme.apply(this, prefs.getString("themeMode", "system") ?: "system")
        // Reads UiStyle colors, which are only correct after Theme.apply above.
        applyWindowColors()
        // All buttons in MainUi call back into this activity. MainUi owns the views; this class
        // owns the behavior.
        uiRoot = MainUi(this, labels,
            onAnalyze = { doAnalyze() }, onDownload = { doDownload() }, onProbe = { selfTest() },
            onErrDetails = { showDetails() }, onPickFile = { pickFile() },
            onGrantStatuses = { grantStatuses() }, onResume = { doResumeDownload() }, onCancelDownload = { cancelRunningDownload() },
            onRetry = { doRetryDownload() }, onSaveAll = { confirmSaveAllStatuses() }, onPlaylist = { doPlaylist() },
            onSettings = { openSettings() })
        uiRoot.statusRefresh.setOnClickListener { loadStatuses() }
        // These fields alias MainUi's views. Most methods below use the aliases, so they must be
        // assigned before any of those methods run.
        url = uiRoot.url; info = uiRoot.info; status = uiRoot.status; bar = uiRoot.bar
        quality = uiRoot.quality; analyze = uiRoot.analyze; download = uiRoot.download
        downloadsUi = DownloadsUi(this).apply { onActions = { historyActions(it) } }
        // Tab index 1 is the downloads list. Selecting it reloads history each time.
        tabs = AppTabs(this, uiRoot.view, downloadsUi.view) { if (it == 1) loadHistory() }
        // شاشة البداية في أول تشغيل بس (مش عند إعادة بناء الـ activity)
        if (b == null) {
            // The splash view is stacked over the tabs in one FrameLayout, so the real UI is
            // already laid out underneath when Splash removes the overlay.
            val holder = FrameLayout(this).apply {
                addView(tabs.root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            val splash = Splash.view(this)
            holder.addView(splash, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setContentView(holder)
            Splash.dismissLater(holder, splash)
        } else {
            // A recreated activity (saved state present) goes straight to the tabs with no splash.
            setContentView(tabs.root)
        }

        // تحكم دائم في وضع Wi-Fi بس من الشاشة الرئيسية
        uiRoot.wifiRow.visibility = View.VISIBLE
        // The stored value is set before the listener is attached, so this initial check does not
        // write back.
        uiRoot.wifiSwitch.isChecked = wifiOnlyPref
        // Every toggle is saved at once. The next gatedStart reads the new value through
        // wifiOnlyPref.
        uiRoot.wifiSwitch.setOnCheckedChangeListener { _, on -> wifiOnlyPref = on }

        // التحميل بيعيش في الخدمة — الواجهة بس بتعكس شريطها (وتتحدث لما ترجع)
        DownloadBus.listener = { st -> ui(RenderBusAction(this, st)) }
        // Shows progress or a result the service produced while no activity was listening.
        renderBus(DownloadBus.state)
        // A stored pending-job directory means an interrupted download can be continued.
        if (PendingJob.dir(this) != null) uiRoot.resumeDownload.visibility = View.VISIBLE
        // تفريغ الطابور — بضغطة طويلة
        uiRoot.queueText.setOnLongClickListener { confirmClearQueue(); true }
        // Restores the saved queue and may auto-start its head once the engine is ready.
        restoreQueue()  // استرجاع الطابور المحفوظ

        // استلام زر "مشاركة ← AltaVo" من أي تطبيق وتعبئة الرابط
        prefillFromIntent(intent)

        // A stored folder URI shows the list and loads it. Without one, the grant prompt is shown
        // instead.
        if (statusTree != null) { showStatusList(uiRoot); loadStatuses() } else showStatusGrant(uiRoot)
        // تجهيز المحرك في الخلفية
        thread {
            // The analyze button is enabled only on successful init. On failure the message is
            // kept in initError so later actions can report why they cannot run.
            try { engine.init(); ready = true; ui(EnableAnalyze(this)); ui(ShowReadyStatus(this)) }
            catch (e: Exception) {
                initError = e.message ?: e.toString(); failDetails("init", e)
                ui(ShowEngineFailed(this, e))
            }
        }
    }

    // رابط جاي من زر "مشاركة" جوه تطبيق تاني (أو إعادة فتح الـ activity).
    // نستخرج رابط http/https من الـ EXTRA_TEXT ونحطه في الحقل ونعمل تحليل تلقائي.
    override fun onNewIntent(i: Intent?) { super.onNewIntent(i); prefillFromIntent(i) }

    // مينفعش نسيب listener شايل context الـ activity بعد ما الجلسة تقفل
    override fun onDestroy() {
        // Detaches the bus listener and any network callback before the activity goes away. A
        // running download continues in the service.
        DownloadBus.listener = null
        stopWaitingForWifi()
        super.onDestroy()
    }

    /**
     * Only ACTION_SEND is handled. Other intents, including the launcher's, leave the field
     * untouched.
     */
    private fun prefillFromIntent(i: Intent?) {
        if (i == null || i.action != Intent.ACTION_SEND) return
        // UrlCheck.extract pulls a usable http/https link out of free shared text. It returns null
        // when there is none.
        val extracted = UrlCheck.extract(i.getStringExtra(Intent.EXTRA_TEXT))
        if (extracted != null) {
            url.setText(extracted)
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "تم استلام الرابط. جارٍ التحليل..."
            // لو المحرك جاهز حلّل فورًا، غير كده مستنى init
            thread {
                var wait = 0
                // Polls every 500 ms, at most 120 times (about 60 s). The loop stops early once
                // init succeeds or fails. Analysis runs only if ready, so a failed or slow init
                // leaves the link in the field for a manual retry.
                while (!ready && initError == null && wait < 120) { Thread.sleep(500); wait++ }
                ui(PrefillUrlAction(this, extracted))
            }
        } else {
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "المحتوى المشارك مفيهوش رابط http/https صالح"
        }
    }

    private fun setDetails(what: String, raw: String) {
        // The header line carries the app version, SDK level and the operation tag. The raw text
        // then goes through EngineText.redact before it is stored for sharing.
        val ver = packageManager.getPackageInfo(packageName, 0).versionName
        details = "AltaVo $ver | Android SDK ${Build.VERSION.SDK_INT} | $what\n" + EngineText.redact(raw)
    }

    /** يسجّل التفاصيل الفنية الحقيقية (مش بيعرض رسالة عربي وبس) عشان زر "تفاصيل فنية" يفيد. */
    private fun failDetails(what: String, e: Throwable) {
        // For EngineError the full engine output is preferred, falling back to its message when
        // the full text is blank. Any other throwable is reduced to its class name plus message.
        val text = if (e is EngineError) e.full.ifBlank { e.message.orEmpty() }
            else e.javaClass.simpleName + ": " + (e.message ?: "")
        setDetails(what, text)
    }

    private fun showDetails() {
        // The placeholder is shown when nothing has been recorded yet. The share action checks
        // details itself, so the placeholder is never shared.
        val d = details.ifBlank { "لا توجد تفاصيل لسه. جرّب التحليل أو فحص المحرك الأول." }
        VgDialog.show(this, "تفاصيل فنية", null, listOf(
            VgDialog.Action("مشاركة", VgDialog.Kind.PRIMARY) {
                if (details.isNotBlank()) {
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, details) }
                    startActivity(Intent.createChooser(send, "مشاركة التفاصيل"))
                }
            },
            VgDialog.Action("إغلاق", VgDialog.Kind.TEXT)
        ), detailsView(this, d))
    }

    /**
     * Every update to a view from a worker thread in this class goes through here.
     */
    internal fun ui(f: () -> Unit) = runOnUiThread(f)

    /**
     * Returns the cleaned link or null. On null it has already shown the error.
     */
    private fun validUrl(): String? {
        val u = UrlCheck.extract(url.text.toString())
        if (u == null) {
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "الرابط لازم يبدأ بـ http أو https وعلى موقع خارجي"
            return null
        }
        // Writes the cleaned form back only when it differs from the trimmed text. A field that is
        // merely padded with spaces is left as is.
        if (u != url.text.toString().trim()) url.setText(u)  // نضبط الحقل على الرابط المنظف
        return u
    }

    internal fun friendly(e: Throwable): String = EngineText.friendly(e.message ?: "")

    /**
     * Runs version checks only, with no network. Each probe is caught on its own, so one failing
     * tool still leaves the other two lines readable. Failure text is cut to 300 or 200
     * characters.
     */
    private fun selfTest() {
        if (!ready) { status.text = if (initError == null) "المحرك لسه بيتجهز" else "المحرك فشل: $initError"; return }
        status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = "جارٍ الفحص (بدون إنترنت)..."
        thread {
            val v = try { engine.version() } catch (e: Throwable) { "خطأ: ${e.message}".take(300) }
            val py = try { engine.pythonCheck() } catch (e: Throwable) { "خطأ: ${e.message}".take(200) }
            val ff = try { engine.ffmpegVersion() } catch (e: Throwable) { "خطأ: ${e.message}".take(200) }
            setDetails("self-test", "yt-dlp: $v\nffmpeg: $ff\npython: $py")
            ui { status.setTextColor(UiStyle.color(UiStyle.ACCENT)) }
            ui(SelfTestReport(this, v, ff, py))
        }
    }

    /**
     * Clears the old result, runs infoToCache on a worker thread and fills the qualities and info
     * card. A separate watchdog thread cancels the engine call if it hangs, so the button comes back.
     */
    internal fun doAnalyze() {
        val u = validUrl() ?: return
        // رابط قايمة تشغيل => شاشة اختيار الفيديوهات بدل التحليل الفردي
        if (Playlist.isPlaylistUrl(u)) { doPlaylist(); return }
        if (!ready) { status.text = if (initError == null) "المحرك لسه بيتجهز، جرّب بعد ثواني" else "المحرك فشل: $initError"; return }
        hideKeyboard()
        analyze.isEnabled = false; status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = "جارٍ التحليل..."
        // Hiding quality and download stops a stale quality list from being downloaded against a
        // new link.
        info.text = ""; uiRoot.infoThumb = null; download.visibility = View.GONE; quality.visibility = View.GONE; uiRoot.retryDownload.visibility = View.GONE
        // مهلة تحليل: لو لسه مخلصش بعد المهلة => نرجّع الزر ونعرض رسالة واضحة
        val analyzeDone = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        thread(block = AnalyzeTimeout(analyzeDone, timedOut, this))
        thread {
            try {
                val j = engine.infoToCache(u, proxy.port, infoCache)
                // Duration is in whole seconds and defaults to 0. For example, 125 gives 2 and 5,
                // shown as 2:05.
                val d = j.optInt("duration", 0); val minutes = d / 60; val seconds = d % 60
                val opts = Qualities.options(j)
                val thumb = Thumbs.pick(j)
                // أحجام الجودات معروفة دلوقتي — نخزّنها عشان التأكيد يعرضها لو كلّفت بيانات الموبايل
                lastSizeLabels = Qualities.sizeLabels(j)
                ui(AnalyzeSuccess(this, opts, j, minutes, seconds))
                // Runs after the card is shown, so a slow thumbnail never delays the quality list.
                if (thumb != null) loadInfoThumb(u, thumb)
            } catch (e: Throwable) {
                failDetails("analyze", e)
                ui(AnalyzeFailure(this, timedOut, e))
            } finally { analyzeDone.set(true) }
            // Runs after both success and failure, so the button always comes back.
            ui(EnableAnalyze(this))
        }
    }

    /**
     * The download runs on its own thread. The bitmap is applied only if the field still holds the
     * same link, so a slow image never lands on a newer analysis.
     */
    private fun loadInfoThumb(forUrl: String, thumbUrl: String) {
        thread(block = LoadInfoThumbAction(thumbUrl, this, forUrl))
    }

    /**
     * Starts a fresh session. Any resumable job is discarded, and a new working folder is made
     * under cacheDir/dl, named with the first 12 characters of a random UUID (8 hex digits, a
     * hyphen, 3 hex digits).
     */
    private fun doDownload() {
        val u = validUrl() ?: return
        val q = keys[quality.selectedItemPosition]
        PendingJob.clear(this, deleteDir = true)   // يبدأ جلسة جديدة (بحذف مؤقت السابقة)
        uiRoot.resumeDownload.visibility = View.GONE
        val dir = File(cacheDir, "dl/" + UUID.randomUUID().toString().take(12)).apply { mkdirs() }
        gatedStart(u, q, dir)
    }

    /** يعيد محاولة آخر تحميل فاشل. */
    private fun doRetryDownload() {
        // Does nothing when no download has been started in this activity instance.
        val (u, q) = lastAttempt ?: return
        PendingJob.clear(this, deleteDir = true)   // جلسة جديدة نظيفة
        uiRoot.resumeDownload.visibility = View.GONE
        uiRoot.retryDownload.visibility = View.GONE
        val dir = File(cacheDir, "dl/" + UUID.randomUUID().toString().take(12)).apply { mkdirs() }
        gatedStart(u, q, dir)
    }

    /** يكمّل تحميلاً مؤجّلاً من مؤقته المستمر. */
    private fun doResumeDownload() {
        // PendingJob.read returns (url, quality, folder) for an interrupted download. Null means
        // its temporary files are gone, so the stale record is cleared instead of resumed.
        val job = PendingJob.read(this)
        if (job == null) {
            PendingJob.clear(this, deleteDir = false); uiRoot.resumeDownload.visibility = View.GONE
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "الملفات المؤقتة للتحميل المتقطع مش موجودة (ممكن النظام يكون مسحها). حلل الرابط وحمّل من الأول."
            return
        }
        uiRoot.resumeDownload.visibility = View.GONE
        // Reuses the saved folder so the service can continue from the files already there.
        gatedStart(job.first, job.second, job.third)
    }

    /**
     * بوابة الشبكة قبل أي تحميل:
     *  - لو فيه تحميل شغال → يتضاف للطابور.
     *  - شبكة غير محسوبة → يبدأ فورًا.
     *  - بيانات والمستخدم فعّل "واي فاي بس" → اختيار بين الانتظار للواي فاي أو التحميل على الباقة.
     *  - بيانات → تأكيد بالحجم أول مرة.
     */
    private fun gatedStart(u: String, q: String, dir: File) {
        // The checks run in order: engine ready, then busy, then network. A download requested
        // while another is running is never shown a network dialog here; it is gated when it
        // leaves the queue.
        if (!ready) { status.text = if (initError == null) "المحرك لسه بيتجهز، جرّب بعد ثواني" else "المحرك فشل: $initError"; return }
        // لو فيه تحميل شغال نضيفه للطابور بدل ما نبدأ واحد جديد (يمشوا واحد ورا التاني)
        if (DownloadBus.state.running) {
            // At MAX_QUEUE (100) waiting entries the request is refused and its new folder
            // removed.
            if (downloadQueue.size >= MAX_QUEUE) {
                status.setTextColor(Color.parseColor(UiStyle.ERROR))
                status.text = "الطابور مليان ($MAX_QUEUE تحميلات مستنية). استنى ما واحد يخلص."
                dir.deleteRecursively(); return
            }
            // The queue stores only the link and quality key. The folder is deleted because
            // startNextQueued makes a fresh one when the entry runs.
            downloadQueue.add(u to q); dir.deleteRecursively(); persistQueue(); updateQueueUi()
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "اتضاف للطابور — هيبدأ لوحده لما التحميل الحالي يخلص."
            return
        }
        // NetGuard.gate combines the Wi-Fi-only flag with whether the current network is
        // unmetered, and picks one of three outcomes.
        when (NetGuard.gate(wifiOnlyPref, NetGuard.unmetered(this))) {
            NetGuard.Gate.PROCEED -> startDownload(u, q, dir)
            NetGuard.Gate.WARN_METERED -> {
                if (meteredOk) { startDownload(u, q, dir); return }   // مش بنسأل تاني وإحنا لسه شغالين على الموبايل
                val size = lastSizeLabels[q]
                val queueNote = if (downloadQueue.isNotEmpty()) "\nفيه ${downloadQueue.size} تحميل تاني مستني في الطابور، وهيكملوا على نفس الاختيار من غير ما أسألك تاني." else ""
                VgDialog.show(this, "تحميل على باقة الموبايل؟",
                    NetGuard.meteredWarning(size) + queueNote, listOf(
                    VgDialog.Action("تحميل على الباقة", VgDialog.Kind.PRIMARY) { meteredOk = downloadQueue.isNotEmpty(); startDownload(u, q, dir) },  // لو الطابور فاضي مش هيثبت "شغال"
                    VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
                ))
            }
            NetGuard.Gate.BLOCK_UNTIL_WIFI -> {
                // The size may be null when this quality key had no label from analysis. NetGuard
                // formats whatever it gets.
                val size = lastSizeLabels[q]
                VgDialog.show(this, "وضع «واي فاي بس» شغال", NetGuard.blockedText(size), listOf(
                    VgDialog.Action("استنى الواي فاي", VgDialog.Kind.PRIMARY) { waitForWifi(u, q, dir) },
                    VgDialog.Action("حمّل على الباقة دلوقتي", VgDialog.Kind.SECONDARY) { startDownload(u, q, dir) },
                    VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
                ))
            }
        }
    }

    // أحجام كل جودة من التحليل (عشان رسالة تأكيد الموبايل تقول "حوالي كام")
    @Volatile private var lastSizeLabels: Map<String, String> = emptyMap()

    /**
     * Cancels any Wi-Fi wait first, so a queued callback cannot start the same job a second time.
     * Only the folder's name is passed to the service.
     */
    internal fun startDownload(u: String, q: String, dir: File) {
        stopWaitingForWifi()
        // lastQ feeds both the spinner preselection and the playlist picker's initial quality.
        hideKeyboard(); prefs.edit().putString("lastQ", q).apply()
        lastAttempt = u to q
        ensureNotifPermission()
        // التحميل نفسه بيتم داخل خدمة مقدّم (foreground)
        download.isEnabled = false; uiRoot.resumeDownload.visibility = View.GONE; uiRoot.retryDownload.visibility = View.GONE; bar.progress = 0; bar.visibility = View.VISIBLE
        status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = "جارٍ التحميل..."
        DownloadService.start(this, u, q, dir.name)
    }

    /** أندرويد 13+ : إذن الإشعارات عشان شريط التقدم يظهر. */
    private fun ensureNotifPermission() {
        // Before API 33 no runtime permission is needed for notifications. The request runs in
        // parallel with the download start, and its result is not awaited.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 4713)
        }
    }

    /** تأجيل لحد ما الشبكة تبقى غير محسوبة، وبعدها بدء تلقائي بنفس الاختيار. */
    private fun waitForWifi(u: String, q: String, dir: File) {
        stopWaitingForWifi()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = NetGuard.waitingText()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                ui { if (wifiWait != null) WifiDownloadStarter(this@MainActivity, u, q, dir)() }
            }
        }
        wifiWait = cb
        // If registration throws, wifiWait is cleared so no later start can match it.
        try { cm.registerDefaultNetworkCallback(cb) } catch (_: Throwable) { wifiWait = null }
    }

    // ---- قوائم التشغيل ----

    private fun doPlaylist() {
        val u = validUrl() ?: return
        if (!ready) { status.text = if (initError == null) "المحرك لسه بيتجهز، جرّب بعد ثواني" else "المحرك فشل: $initError"; return }
        hideKeyboard()
        analyze.isEnabled = false; status.setTextColor(UiStyle.color(UiStyle.ACCENT))
        status.text = "جارٍ قراءة القائمة..."
        // مهلة: قراءة القايمة ممكن تعلق — نرجّع الزر عشان إعادة المحاولة
        val playlistDone = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        thread(block = PlaylistTimeout(playlistDone, timedOut, this))
        thread {
            try {
                val j = engine.playlist(u, proxy.port)
                val items = Playlist.parse(j)
                val title = Playlist.title(j) ?: "قائمة التشغيل"
                ui(PlaylistLoaded(items, this, title))
            } catch (e: Throwable) {
                failDetails("playlist", e)
                ui(PlaylistFailure(this, timedOut, e))
            } finally {
                playlistDone.set(true)
            }
            ui(EnableAnalyzeAfterPlaylist(this))
        }
    }

    internal fun showPlaylistDialog(title: String?, items: List<Playlist.Item>) {
        // The picker starts from the last used quality. Its chosen quality applies to every
        // selected item.
        val picker = PlaylistPicker(this, items, prefs.getString("lastQ", null))
        VgDialog.show(this, title ?: "قائمة التشغيل",
            "اختار الفيديوهات اللي عايز تنزّلها، وهتتحمل واحد ورا التاني.", listOf(
            VgDialog.Action("أضف للطابور", VgDialog.Kind.PRIMARY) { queuePlaylist(picker.selectedItems, picker.quality) },
            VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
        ), picker.view)
    }

    /**
     * Empty selections are refused. Otherwise as many as fit are added in their listed order and
     * the rest are reported.
     */
    private fun queuePlaylist(chosen: List<Playlist.Item>, q: String) {
        if (chosen.isEmpty()) { status.setTextColor(Color.parseColor(UiStyle.ERROR)); status.text = "ما اخترتش أي فيديو."; return }
        // Playlist.room gives how many of the chosen items fit. For example, if it returns 5 for
        // 10 chosen, 5 are queued and the message says 5 were left out.
        val room = Playlist.room(MAX_QUEUE, downloadQueue.size, chosen.size)
        if (room == 0) { status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "الطابور مليان ($MAX_QUEUE). استنى ما تحميلات تخلص."; return }
        chosen.take(room).forEach { downloadQueue.add(it.url to q) }
        persistQueue(); updateQueueUi()
        status.setTextColor(UiStyle.color(UiStyle.ACCENT))
        status.text = "اتضاف ${room} فيديو للطابور" +
            (if (room < chosen.size) " (الباقي ${chosen.size - room} مدخلش، الطابور حده $MAX_QUEUE)" else "") +
            ". هيتحملوا واحد ورا التاني."
        // Starts the first item now only when the service is idle. Otherwise renderBus advances
        // the queue when the current download ends.
        if (!DownloadBus.state.running) startNextQueued()
    }

    // ---- إدارة الطابور ----

    private fun updateQueueUi() { if (::uiRoot.isInitialized) uiRoot.showQueue(downloadQueue.size) }

    /**
     * Rewrites the whole queue on every change, so restoreQueue after a restart sees exactly what
     * was waiting.
     */
    private fun persistQueue() {
        prefs.edit().putString("dlQueue", QueueStore.encode(downloadQueue.toList())).apply()
    }

    /** يبدأ التحميل اللي بعده في الطابور — على الاختيار المحفوظ لكل فيديو. */
    internal fun startNextQueued() {
        // The head is removed and saved before gating. gatedStart may start it, ask about the
        // network, or re-queue it if something is running.
        val next = downloadQueue.poll() ?: return
        persistQueue(); updateQueueUi()
        val dir = File(cacheDir, "dl/" + UUID.randomUUID().toString().take(12)).apply { mkdirs() }
        gatedStart(next.first, next.second, dir)
    }

    /** يسترجع الطابور المتبقي بعد انقطاع (مغلق/موت عملية) — مش بيبدأ لو فيه تحميل شغال. */
    private fun restoreQueue() {
        // A missing preference decodes from an empty string through QueueStore.
        val items = QueueStore.decode(prefs.getString("dlQueue", "") ?: "")
        if (items.isEmpty()) return
        // Caps a restored queue at MAX_QUEUE, matching the limit on live adds.
        items.take(MAX_QUEUE).forEach { downloadQueue.add(it) }   // نرفض أي حاجة فوق الحد لو الحفظ اتلخبط
        updateQueueUi()
        if (!DownloadBus.state.running) {
            thread {
                var wait = 0
                // Waits up to about 60 s for the engine, as prefillFromIntent does. It checks
                // running again on the main thread, since the service may have started meanwhile.
                while (!ready && initError == null && wait < 120) { Thread.sleep(500); wait++ }
                ui(ResumeQueuedAction(this))
            }
        }
    }

    /**
     * Triggered by a long press on the queue text. It only clears waiting items; the running
     * download continues.
     */
    private fun confirmClearQueue() {
        if (downloadQueue.isEmpty()) return
        VgDialog.show(this, "مسح الطابور؟",
            "فيه ${downloadQueue.size} تحميل مستني. هيتشالوا من الطابور ومش هيتحملوا.",
            listOf(
                VgDialog.Action("مسح الطابور", VgDialog.Kind.DANGER) {
                    downloadQueue.clear(); persistQueue(); updateQueueUi()
                    status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = "اتمسح الطابور."
                },
                VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
            ))
    }

    /**
     * Safe to call when nothing is registered. Unregister errors are ignored and the field is
     * always cleared.
     */
    private fun stopWaitingForWifi() {
        wifiWait?.let { try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .unregisterNetworkCallback(it) } catch (_: Throwable) {} }
        wifiWait = null
    }

    /**
     * Only sends the cancel action. Button and status changes arrive later through the bus in
     * renderBus.
     */
    private fun cancelRunningDownload() {
        // الإلغاء بيتبعت للخدمة اللي شغّالة التحميل
        startService(Intent(this, DownloadService::class.java).setAction("com.altavo.app.action.CANCEL"))
        status.setTextColor(UiStyle.color(UiStyle.ACCENT))
        status.text = "جارٍ إلغاء التحميل..."
    }

    /**
     * A running state disables download, shows cancel and mirrors percent and text. A non-running
     * state with text is a final result. A non-running state with empty text is idle and changes
     * nothing.
     */
    internal fun renderBus(s: DownloadBus.State) {
        if (s.running) {
            download.isEnabled = false; uiRoot.resumeDownload.visibility = View.GONE; uiRoot.retryDownload.visibility = View.GONE
            uiRoot.cancelDownload.visibility = View.VISIBLE
            bar.visibility = View.VISIBLE; bar.progress = s.pct
            status.setTextColor(UiStyle.color(UiStyle.ACCENT)); status.text = s.text
        } else if (s.text.isNotEmpty()) {
            download.isEnabled = true; uiRoot.cancelDownload.visibility = View.GONE
            // Done shows a full bar in success color. Error hides the bar in error color. Any
            // other final state keeps the previous color.
            if (s.done) { bar.visibility = View.VISIBLE; bar.progress = 100; status.setTextColor(Color.parseColor(UiStyle.SUCCESS)) }
            else if (s.error) { bar.visibility = View.GONE; status.setTextColor(Color.parseColor(UiStyle.ERROR)) }
            status.text = s.text
            uiRoot.resumeDownload.visibility = if (s.resumable) View.VISIBLE else View.GONE
            // Retry appears only for a non-resumable error after a download this instance started.
            // A resumable error offers resume instead.
            uiRoot.retryDownload.visibility = if (s.error && !s.resumable && lastAttempt != null) View.VISIBLE else View.GONE
            // Refreshes the downloads list only when it is visible. onResume and the tab callback
            // cover the other cases.
            if (s.done && tabs.selected == 1) loadHistory()   // التحميل خلص والمستخدم في تبويب التحميلات → نحدّث القايمة
            // الموافقة على الباقة تعيش لمهمة واحدة — لما التحميل الحالي يخلص/يفشل وما فيش طابور مستني، نصفّرها
            if ((s.done || s.error) && !s.resumable && downloadQueue.isEmpty()) meteredOk = false
            // التحميل خلص (تمام أو فشل نهائي) والطابور فيه حاجة → يبدأ اللي بعده
            if ((s.done || (s.error && !s.resumable)) && downloadQueue.isNotEmpty()) startNextQueued()
        }
    }

    /**
     * A theme change since this instance was built (for example, system mode while the phone
     * switched night mode) forces recreate. The reloads are skipped because the new instance does
     * them.
     */
    override fun onResume() {
        super.onResume()
        // الثيم فارق (مثلاً 'النظام' والموبايل بدّل ليل/نهار) → نعيد بناء الشاشة بالألوان الصح
        if (Theme.isNight(this, prefs.getString("themeMode", "system") ?: "system") != UiStyle.isNight()) {
            recreate(); return
        }
        // ممكن يكون فولدر الحالات اتغيّر أثناء ما التطبيق كان مقفول → نعيد تحميله
        if (::uiRoot.isInitialized && statusTree != null) loadStatuses()
        if (::uiRoot.isInitialized) loadHistory()     // ملف جديد اتحفظ ويرجع التطبيق → التحميلات تتحدّث
    }

    /** الرجوع من تبويب التحميلات يرجعك لأول تبويب مش يقفل التطبيق. */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // On the downloads tab, back goes to the first tab. Otherwise the default back behavior
        // runs.
        if (::tabs.isInitialized && tabs.selected == 1) { tabs.select(0); return }
        super.onBackPressed()
    }

    /** يلوّن شريط الحالة + الناف بار بلون الثيم (بدل الأسود الافتراضي). */
    private fun applyWindowColors() {
        val bg = UiStyle.color(UiStyle.BG)
        window.setBackgroundDrawable(ColorDrawable(bg))
        window.statusBarColor = bg
        window.navigationBarColor = bg
        @Suppress("DEPRECATION")
        run {
            var f = window.decorView.systemUiVisibility
            f = if (UiStyle.isNight()) f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = f
        }
    }

    private fun openSettings() {
        val mode = prefs.getString("themeMode", "system") ?: "system"
        // Every change is saved immediately. The theme callback recreates only if night mode
        // actually flips. The Wi-Fi callback also mirrors the value onto the main-screen switch so
        // the two stay in step.
        val body = SettingsUi.view(this, mode, prefs.getString("defaultQ", "best") ?: "best", wifiOnlyPref, "1.0.0",
            { m ->
                prefs.edit().putString("themeMode", m).apply()
                if (Theme.isNight(this, m) != UiStyle.isNight()) recreate()
            },
            { k -> prefs.edit().putString("defaultQ", k).apply() },
            { on ->
                wifiOnlyPref = on
                if (::uiRoot.isInitialized) uiRoot.wifiSwitch.isChecked = on
            })
        VgDialog.show(this, "الإعدادات", null, listOf(VgDialog.Action("تم", VgDialog.Kind.PRIMARY)), body)
    }

    // ---- التحميلات ----

    internal fun loadHistory() {
        thread {
            val list = History.list(this)
            ui(ShowDownloadsAction(this, list))
        }
    }

    /**
     * Opens the saved file by its content URI with a temporary read grant. Any failure, including
     * no app able to handle it, shows a message instead of crashing.
     */
    internal fun openDownload(e: History.Entry) {
        try {
            val open = Intent(Intent.ACTION_VIEW)
            open.setDataAndType(History.uri(e.id), Output.mime(e.name))
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(open)
        } catch (_: Throwable) {
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "مفيش تطبيق على الجهاز يقدر يفتح الملف ده"
        }
    }

    /**
     * Copy link is offered only when SourceLinks finds a stored source for this file name. Delete
     * always comes last.
     */
    private fun historyActions(e: History.Entry) {
        val link = SourceLinks.get(prefs.getString("srcLinks", "") ?: "", e.name)
        val acts = mutableListOf(
            VgDialog.Action("فتح", VgDialog.Kind.SECONDARY) { openDownload(e) },
            VgDialog.Action("مشاركة", VgDialog.Kind.SECONDARY) { shareDownload(e) })
        if (link != null) acts.add(VgDialog.Action("نسخ الرابط", VgDialog.Kind.SECONDARY) { copySourceLink(link) })
        acts.add(VgDialog.Action("حذف", VgDialog.Kind.DANGER) { confirmDeleteDownload(e) })
        VgDialog.show(this, e.name, null, acts)
    }

    private fun copySourceLink(link: String) {
        try {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("رابط الفيديو", link))
            status.setTextColor(Color.parseColor(UiStyle.SUCCESS))
            status.text = "اتنسخ الرابط الأصلي."
        } catch (_: Throwable) {
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "تعذر نسخ الرابط."
        }
    }

    /**
     * Shares the same content URI with a read grant. The MIME type is derived from the file name.
     */
    internal fun shareDownload(e: History.Entry) {
        try {
            val send = Intent(Intent.ACTION_SEND)
            send.type = Output.mime(e.name)
            send.putExtra(Intent.EXTRA_STREAM, History.uri(e.id))
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "مشاركة ${e.name}"))
        } catch (_: Throwable) {
            status.setTextColor(Color.parseColor(UiStyle.ERROR))
            status.text = "تعذرت مشاركة ${e.name}"
        }
    }

    /**
     * Deletion runs off the main thread. The status reports the result, and the list is reloaded
     * after a successful delete so the removed entry drops out.
     */
    internal fun confirmDeleteDownload(e: History.Entry) {
        VgDialog.show(this, "حذف ${e.name}؟", "هيتمسح من Downloads/AltaVo نهائيًا.", listOf(
            VgDialog.Action("حذف", VgDialog.Kind.DANGER) {
                thread(block = DeleteDownloadAction(this, e))
            },
            VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
        ))
    }

    // ---- فحص ملف محلي والحالات ----

    private var statusTree: Uri?
        get() = prefs.getString("statusTree", null)?.let { Uri.parse(it) }
        set(v) { prefs.edit().putString("statusTree", v?.toString()).apply() }

    /**
     * A document picker with any MIME type. The result arrives in onActivityResult under PICK.
     */
    private fun pickFile() {
        if (!ready) { status.text = if (initError == null) "المحرك لسه بيتجهز، جرّب بعد ثواني" else "المحرك فشل: $initError"; return }
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
        pick.addCategory(Intent.CATEGORY_OPENABLE)
        pick.type = "*/*"
        startActivityForResult(pick, PICK)
    }

    /**
     * Handles two request codes. The folder grant stores a persistent read permission. The file
     * pick copies the file and inspects it locally.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == GRANT_STATUSES) {
            if (resultCode == RESULT_OK && uri != null && data != null) {
                // Only the read flag the picker actually granted is kept when taking the
                // persistable permission.
                val flags = data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
                try { contentResolver.takePersistableUriPermission(uri, flags) } catch (_: Throwable) {}
                // نسيب إذن الفولدر القديم لو اتختار فولدر تاني
                val old = statusTree
                // Choosing a different folder releases the persisted read grant on the old one.
                // Reselecting the same folder leaves it alone.
                if (old != null && old != uri) {
                    try { contentResolver.releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {}
                }
                statusTree = uri
                loadStatuses()
            }
            // Returns for this request code whether or not the grant succeeded.
            return
        }
        if (requestCode == PICK && resultCode == RESULT_OK && uri != null) {
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "جارٍ فحص الملف محليًا (مفيش رفع)..."
            thread {
                // The copy goes to a random file under cacheDir/inspect. The finally block deletes
                // it on success and failure alike.
                val tmp = File(cacheDir, "inspect/" + UUID.randomUUID().toString().take(12) + ".bin")
                try {
                    tmp.parentFile!!.mkdirs()
                    var name = "ملف"
                    var declared = -1L
                    contentResolver.query(uri, null, null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val si = c.getColumnIndex(OpenableColumns.SIZE)
                            if (ni >= 0) c.getString(ni)?.let { name = it }
                            // declared stays -1 when the provider gives no size, which lets the
                            // 1.5 GB check pass and the copy decide.
                            if (si >= 0 && !c.isNull(si)) declared = c.getLong(si)
                        }
                    }
                    if (declared > 1_500_000_000L) throw RuntimeException("الملف كبير أوي للفحص (أكتر من 1.5 جيجا).")
                    // copyWithDigest returns the byte count and a digest. integrityText compares
                    // these against the declared size, the file length and a fresh SHA-256 of the
                    // copy.
                    val (copied, digest) = contentResolver.openInputStream(uri)!!.use { Output.copyWithDigest(it, tmp) }
                    val integrity = Output.integrityText(declared, copied, tmp.length(), digest, Output.sha256(tmp))
                    val probe = engine.probe(tmp)
                    val streams = Output.streams(probe)
                    val report = Output.inspectText(name, tmp.length() / 1024, streams, EngineText.redact(probe), integrity)
                    val diag = Output.diagnostic(EngineText.redact(probe))
                    setDetails("inspect", report + "\n---- ffmpeg ----\n" + diag)
                    // The status color follows the probe: unreadable streams are errors, a risky
                    // note shows the warning color, and anything else is success.
                    val unreadable = !streams.readable
                    val risky = streams.riskyNote() != null
                    ui(ShowResultStatusColor(this, unreadable, risky, report))
                } catch (e: Throwable) {
                    failDetails("inspect", e)
                    ui(ShowCheckFailed(this, e))
                } finally {
                    tmp.delete()
                }
            }
        }
    }

    private fun grantStatuses() {
        startActivityForResult(Statuses.grantIntent(), GRANT_STATUSES)
    }

    private fun loadStatuses() {
        // With no stored folder, only the grant prompt is shown.
        val tree = statusTree ?: run { ui { showStatusGrant(uiRoot) }; return }
        thread {
            val list = Statuses.list(this, tree)
            // A null list means the folder can no longer be read, so the grant prompt returns.
            // Clearing lastStatusList stops save-all from using an outdated list.
            if (list == null) {
                lastStatusList = emptyList()
                ui { showStatusGrant(uiRoot) }
                return@thread
            }
            if (list.isEmpty()) {
                lastStatusList = emptyList()
                ui(ShowNoStatusesEmpty(this))
                return@thread
            }
            lastStatusList = list
            // الصور المصغّرة لأول 30 حالة بس
            val withThumbs = list.take(30).map { it to thumbFor(tree, it) }
            ui(ShowStatusListAction(this, withThumbs, tree))
        }
    }

    /**
     * Videos use their first frame. Images are decoded in full and scaled to 160 px high. For
     * example, 1080×1920 gives 1080*160/1920 = 90 px wide. Any error yields null, so the entry
     * shows without a picture.
     */
    private fun thumbFor(uri: Uri, e: Statuses.Entry): Bitmap? = try {
        val doc = Statuses.documentUri(uri, e.docId)
        if (e.mime.startsWith("video/")) {
            val r = MediaMetadataRetriever()
            try { r.setDataSource(this, doc); r.getFrameAtTime(0) }
            finally { try { r.release() } catch (_: Throwable) {} }
        } else {
            contentResolver.openInputStream(doc)?.use { input ->
                val full = BitmapFactory.decodeStream(input) ?: return@use null
                // تصغير لارتفاع 160 مع الحفاظ على النسبة
                val scaled = Bitmap.createScaledBitmap(full,
                    (full.width * 160 / full.height.coerceAtLeast(1)).coerceAtLeast(1), 160, true)
                // The full bitmap is recycled only when scaling produced a new object, so the
                // returned bitmap is never recycled.
                if (scaled != full) full.recycle()
                scaled
            }
        }
    } catch (_: Throwable) { null }

    /**
     * Returns a copy of the stored set, so callers may add to it without touching the set held by
     * preferences.
     */
    internal fun savedStatusMarks(): MutableSet<String> =
        (prefs.getStringSet("savedStatusMarks", emptySet()) ?: emptySet()).toMutableSet()

    /**
     * Saves only entries not yet marked. The confirmation states how many new entries will be
     * saved and how many already-saved ones are skipped.
     */
    private fun confirmSaveAllStatuses() {
        val tree = statusTree ?: return
        val shown = lastStatusList
        if (shown.isEmpty()) {
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "مفيش حالات ظاهرة دلوقتي عشان تتحفظ."
            return
        }
        val fresh = SavedMarks.unsaved(shown, savedStatusMarks())
        if (fresh.isEmpty()) {
            status.setTextColor(Color.parseColor(UiStyle.SUCCESS))
            status.text = "كل الحالات الظاهرة اتحفظت قبل كده — مفيش جديد."
            return
        }
        val skipped = shown.size - fresh.size
        val msg = "هيتحفظ ${fresh.size} حالة جديدة في المعرض تحت فولدر AltaVo" +
            (if (skipped > 0) " (وفيه $skipped محفوظة قبل كده هتتخطاها)" else "") + ". تكمل؟"
        VgDialog.show(this, "حفظ كل الحالات؟", msg, listOf(
            VgDialog.Action("حفظ الكل", VgDialog.Kind.PRIMARY) { saveAllStatuses(tree, fresh) },
            VgDialog.Action("إلغاء", VgDialog.Kind.TEXT)
        ))
    }

    /**
     * Each failure is skipped without stopping the loop. Only entries that succeed are marked, and
     * all marks are written in one edit after the loop. The success color appears only when every
     * entry was saved.
     */
    private fun saveAllStatuses(uri: Uri, list: List<Statuses.Entry>) {
        ui {
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "جارٍ حفظ ${list.size} حالة..."
        }
        thread(block = SaveAllStatusesAction(list, this, uri))
    }

    /**
     * The mark is added on the main thread and only after a successful save, so a failed save can
     * be tried again.
     */
    internal fun saveStatus(uri: Uri, e: Statuses.Entry) {
        ui {
            status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            status.text = "جارٍ حفظ ${e.name}..."
        }
        thread {
            var ok = false
            try { Statuses.saveToGallery(this, uri, e); ok = true } catch (_: Throwable) {}
            ui(SaveStatusResult(ok, this, e))
        }
    }

    companion object {
        /**
         * ANALYZE_TIMEOUT_MS is how long the analyze and playlist watchdogs wait before cancelling
         * the engine call. MAX_QUEUE caps waiting downloads, counted without the running one.
         */
        internal const val ANALYZE_TIMEOUT_MS = 120_000L  // أقصى مدة تحليل معقولة
        private const val MAX_QUEUE = 100   // أقصى عدد تحميلات مستنية في الطابور
    }
}
