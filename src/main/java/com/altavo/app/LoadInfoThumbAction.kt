/*
 * Fetches a thumbnail and decodes it to a bitmap, then posts it to the UI as SetInfoThumbAction,
 * tagged with the link it was fetched for.
 */
package com.altavo.app

import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

internal class LoadInfoThumbAction(
    private val thumbUrl: String,
    private val activity: MainActivity,
    private val forUrl: String
) : () -> Unit {
    override fun invoke() {
        // جلب الصورة المصغّرة ثم عرضها لو الرابط ما زال هو نفسه
        val bmp = try {
            val c = URL(thumbUrl).openConnection() as HttpURLConnection
            // Eight-second connect and read limits stop a stalled server from holding this thread.
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable) {
            // Any failure gives null, and a null bitmap is never posted.
            null
        }
        if (bmp != null) activity.ui(SetInfoThumbAction(activity, forUrl, bmp))
    }
}
