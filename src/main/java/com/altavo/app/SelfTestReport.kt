/*
 * Shows the tool versions in the status line, then offers a small test download in a dialog.
 * Confirming fills the URL, picks the first quality and clicks analyze, so the test takes the
 * normal analysis path.
 */
package com.altavo.app

// إجراء الـself-test — يعرض نسخ الأدوات ويعرض تحميل ملف اختبار صغير.
internal class SelfTestReport(
    private val activity: MainActivity,
    private val ytv: String, private val ffv: String, private val pyv: String
) : () -> Unit {
    override fun invoke() {
        // Only the first 60 characters of the ffmpeg version are shown, to keep the status short.
        activity.status.text = "yt-dlp: $ytv\nffmpeg: ${ffv.take(60)}\npython: $pyv"
        VgDialog.show(activity, "فحص تحميل تجريبي؟",
            "هينزل ملف فيديو صغير (حوالي 0.8 ميجابايت) من w3schools.com للتأكد إن التحميل والحفظ شغالين. هيستهلك بيانات إنترنت. تكمل؟",
            listOf(
                VgDialog.Action("تحميل الاختبار", VgDialog.Kind.PRIMARY, {
                    activity.url.setText("https://www.w3schools.com/html/mov_bbb.mp4")
                    activity.quality.setSelection(0)
                    activity.analyze.performClick()
                }),
                VgDialog.Action("لا", VgDialog.Kind.TEXT)
            ))
    }
}
