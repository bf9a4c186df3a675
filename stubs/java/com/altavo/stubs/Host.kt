/*
 * Stand-in for the host's part that Android plays around the app and Robolectric leaves out: it
 * points nativeLibraryDir at the launcher stand-ins in stubs/, registers the MediaStore and
 * documents stand-ins, gives the device a Wi-Fi (or mobile) network, hands every service intent
 * the app starts to one DownloadService instance (as Android keeps one) and runs the main looper.
 */
package com.altavo.stubs

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.altavo.app.DownloadService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

object Host {
    val stubs: File = File("stubs").absoluteFile
    private lateinit var app: Application
    private var service: DownloadService? = null
    private var startId = 0

    fun install(application: Application, documents: File = File(application.filesDir, "documents")) {
        app = application; service = null; lastPump = 0L
        app.applicationInfo.nativeLibraryDir = stubs.path
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        FolderDocuments.root = documents.apply { mkdirs() }
        Robolectric.setupContentProvider(FolderDocuments::class.java, FolderDocuments.AUTHORITY)
        network(wifi = true)
    }

    /** Wi-Fi is unmetered, mobile data metered. */
    fun network(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
    }

    private var lastPump = 0L

    /** Delivers the started service intents, then runs the main looper, its clock following real time. */
    fun pump() {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(DownloadService::class.java).create().get().also { service = it }
            s.onStartCommand(i, 0, ++startId)
        }
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (lastPump == 0L) 0 else now - lastPump))
        lastPump = now
    }

    /** Pumps until done() holds or ms pass; returns done(). */
    fun until(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            pump()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }
}
