/*
 * Starts a deferred download once the active network is unmetered. While the network is still
 * metered, a call does nothing and the download stays unstarted.
 */
package com.altavo.app

import java.io.File

// يبدأ التحميل المؤجل أول ما الشبكة النشطة تبقى غير محدودة.
internal class WifiDownloadStarter(
    private val activity: MainActivity,
    private val url: String, private val quality: String, private val dir: File
) : () -> Unit {
    override fun invoke() {
        if (NetGuard.unmetered(activity)) {
            activity.status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            activity.status.text = "اتصلت بشبكة — جارٍ بدء التحميل..."
            activity.startDownload(url, quality, dir)
        }
    }
}
