/*
 * Reacts to a received URL. If the activity is ready and its trimmed url field equals u, it runs
 * doAnalyze; if not ready, it only shows a status prompt.
 */
package com.altavo.app

class PrefillUrlAction(
    private val activity: MainActivity,
    private val u: String,
) : () -> Unit {

    override fun invoke() {
        // When ready but the field holds different text, neither branch runs and nothing happens.
        if (activity.ready && activity.url.text.toString().trim() == u) {
            activity.doAnalyze()
        } else if (!activity.ready) {
            activity.status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            activity.status.text = "تم استلام الرابط. اضغط تحليل."
        }
    }
}
