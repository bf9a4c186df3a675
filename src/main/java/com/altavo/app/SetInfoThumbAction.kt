package com.altavo.app

import android.graphics.Bitmap

/**
 * forUrl must be trimmed like the field text, or the check never matches.
 */
internal class SetInfoThumbAction(
    private val activity: MainActivity,
    private val forUrl: String,
    private val bitmap: Bitmap
) : () -> Unit {
    override fun invoke() {
        // نطبّق الصورة فقط لو الرابط في الخانة لسه هو نفسه (المستخدم ما غيّرش بعد سحبها)
        if (activity.url.text.toString().trim() == forUrl) {
            activity.uiRoot.infoThumb = bitmap
        }
    }
}
