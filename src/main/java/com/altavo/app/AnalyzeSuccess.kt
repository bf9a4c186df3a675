/*
 * Fills the screen after a successful analysis: it shows the quality options, a title, uploader
 * and duration line, and a prompt, then reveals the quality picker and download button.
 */
package com.altavo.app

import android.view.View
import org.json.JSONObject

internal class AnalyzeSuccess(
    private val activity: MainActivity,
    private val opts: List<Qualities.Option>,
    private val r: JSONObject,
    private val mins: Int,
    private val secs: Int
) : () -> Unit {
    override fun invoke() {
        activity.showQualities(opts)
        // isNull is checked first because optString turns a JSON null into the text "null"; a null
        // or missing field becomes empty.
        val title = if (r.isNull("title")) "" else r.optString("title")
        val uploader = if (r.isNull("uploader")) "" else r.optString("uploader")
        // Seconds are zero-padded, so mins 3 and secs 7 print as "3:07".
        activity.info.text = String.format("%s\n%s • %d:%02d", title, uploader, mins, secs)
        activity.status.setTextColor(UiStyle.color(UiStyle.ACCENT))
        activity.status.text = "اختار الجودة ثم تحميل"
        activity.quality.visibility = View.VISIBLE
        activity.download.visibility = View.VISIBLE
    }
}
