package com.altavo.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.altavo.stubs.Host
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// The app as the jobs run it: MainActivity with the host's part from stubs/ and the site stand-in.
const val SITE = "http://198.51.100.10"
val siteDir = File(System.getenv("ALTAVO_SITE_DIR") ?: "/tmp/altavo-site")
val app get() = RuntimeEnvironment.getApplication()

fun start(intent: Intent? = null, waitReady: Boolean = true, setup: () -> Unit = {}): ActivityController<MainActivity> {
    Host.install(app)
    setup()
    DownloadBus.update(DownloadBus.State(false))
    val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    if (waitReady) await { c.get().ready }
    return c
}

fun launch(intent: Intent? = null) = start(intent).get()

fun await(ms: Long = 60_000, done: () -> Boolean) = assertTrue("timed out", Host.until(ms, done))

val MainActivity.content: View get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** The first view below root whose text is [text]. */
fun View.find(text: String): View? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
    return null
}

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
fun dialogTexts() = dialog!!.window!!.decorView.texts()
fun tapDialog(text: String) { dialog!!.window!!.decorView.find(text)!!.performClick(); Host.pump() }

fun MainActivity.analyzeLink(link: String) {
    url.setText(link); analyze.performClick()
    await { analyze.isEnabled }
}

/** Downloads with the quality at [index] and waits for the service's final result. */
fun MainActivity.downloadAt(index: Int = 0) {
    quality.setSelection(index); download.performClick()
    awaitFinal()
}

/** Waits for a final result of the service that is newer than the state it had when called. */
fun awaitFinal(before: DownloadBus.State = DownloadBus.state) {
    await { DownloadBus.state.let { it !== before && !it.running && it.text.isNotEmpty() } }
}
