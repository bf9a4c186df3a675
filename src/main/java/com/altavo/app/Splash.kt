package com.altavo.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout

// شاشة البداية: اللوجو واسم التطبيق فوق تدرّج، وبتتشال بعد لحظة من فوق التبويبات.
object Splash {
    private const val SHOW_MS = 900L

    fun view(ctx: Context): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(UiStyle.color(UiStyle.SPLASH_TOP), UiStyle.color(UiStyle.SPLASH_BOTTOM)))
        // بتاخد اللمسات عشان محدش يدوس على التبويبات اللي تحتها وهي لسه ظاهرة.
        isClickable = true
        addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_logo) }, LinearLayout.LayoutParams(ctx.dp(96), ctx.dp(96)))
        addView(ctx.label("AltaVo", 30f, UiStyle.TEXT, true), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(16) })
    }

    fun dismissLater(holder: ViewGroup, splash: View) {
        holder.postDelayed({ holder.removeView(splash) }, SHOW_MS)
    }
}
