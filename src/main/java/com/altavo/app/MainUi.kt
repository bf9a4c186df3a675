package com.altavo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// إظهار وإخفاء عناصر شاشة الحالة حسب وضعها.
internal fun MainUi.showStatusGrant() {
    // The three show* functions each set all seven status views, so any one call fully defines the
    // screen. Grant mode shows only the grant box.
    statusGrantBox.visibility = View.VISIBLE
    statusListBox.visibility = View.GONE
    statusHint.visibility = View.GONE
    statusReselect.visibility = View.GONE
    statusRefresh.visibility = View.GONE
    statusChange.visibility = View.GONE
    statusSaveAll.visibility = View.GONE
}

/**
 * Save-all stays hidden here because an empty list has nothing to save.
 */
internal fun MainUi.showStatusEmpty(text: String) {
    statusGrantBox.visibility = View.GONE
    statusListBox.visibility = View.GONE
    statusHint.text = text; statusHint.visibility = View.VISIBLE
    statusReselect.visibility = View.VISIBLE
    statusRefresh.visibility = View.VISIBLE
    statusChange.visibility = View.VISIBLE
    statusSaveAll.visibility = View.GONE
}

internal fun MainUi.showStatusList() {
    statusGrantBox.visibility = View.GONE
    statusHint.visibility = View.GONE
    statusReselect.visibility = View.GONE
    statusListBox.visibility = View.VISIBLE
    statusRefresh.visibility = View.VISIBLE
    statusChange.visibility = View.VISIBLE
    statusSaveAll.visibility = View.VISIBLE
}
/**
 * Each call appends a card to statusRow, and nothing here removes earlier cards.
 */
internal fun MainUi.addStatusCard(thumb: Bitmap?, name: String, kindLabel: String, onSave: () -> Unit) {
    val density = ctx.resources.displayMetrics.density
    // Values are truncated, so at density 2.0, dp(120) is 240 px.
    fun dp(n: Int) = (n * density).toInt()
    statusRow.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = dp(10) }

        // كارت مختصر: ثامنيل + بادج نوع + اسم مصغّر + زر حفظ.
        val box = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 12f * density
                setStroke(1, UiStyle.color(UiStyle.BORDER))
            }
            // This clips the thumbnail to the card's rounded background corners.
            clipToOutline = true
        }
        if (thumb != null) {
            // With no layout params, FrameLayout makes this view fill the box, so the crop covers
            // the whole card.
            box.addView(ImageView(ctx).apply {
                setImageBitmap(thumb); scaleType = ImageView.ScaleType.CENTER_CROP
            })
        } else {
            // مفيش ثامنيل: أيقونة بديلة صغيرة في النص
            box.addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_btn_status); setColorFilter(UiStyle.color(UiStyle.MUTED))
                // The fallback icon keeps a fixed 28dp size and stays centred instead of filling
                // the card.
                layoutParams = FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER)
            })
        }
        box.addView(TextView(ctx).apply {
            text = kindLabel; textSize = 10f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            // The hex literal is larger than Int.MAX_VALUE, so Kotlin makes it a Long, and toInt()
            // is needed for the ARGB colour.
            background = GradientDrawable().apply { setColor(0xB3000000.toInt()); cornerRadius = 6f * density }
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
        })
        // The card is 120×160 dp, a 3:4 box.
        addView(box, LinearLayout.LayoutParams(dp(120), dp(160)))

        addView(TextView(ctx).apply {
            text = name; textSize = 10f; setTextColor(UiStyle.color(UiStyle.MUTED))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })

        addView(Button(ctx).apply {
            text = "حفظ"; textSize = 12f; isAllCaps = false; contentDescription = "حفظ $name"
            setTextColor(UiStyle.color(UiStyle.ACCENT))
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 10f * density
                setStroke(1, UiStyle.color(UiStyle.BORDER))
            }
            // Both minimum-height setters are needed because TextView and View each keep their own
            // minimum. Zero padding and a null animator remove the button's default inset and
            // press elevation.
            minHeight = dp(36); minimumHeight = dp(36); setPadding(0, 0, 0, 0); stateListAnimator = null
            setOnClickListener { onSave() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    })
}
// ==== شاشة التحميلات: كروت سجل بنفس إحساس شاشة الحالة — تضغط تفتح، ضغطة طويلة بالإجراءات ====

// سكرول لعرض التفاصيل — نص monospace قابل للتحديد، من الشمال لليمين.
internal fun detailsView(ctx: Context, text: String): ScrollView {
    val pad = (16 * ctx.resources.displayMetrics.density).toInt()
    return ScrollView(ctx).apply {
        addView(TextView(ctx).apply {
            this.text = text; textSize = 11f; typeface = Typeface.MONOSPACE
            setTextColor(UiStyle.color(UiStyle.TEXT))
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 12 * ctx.resources.displayMetrics.density
            }
            setPadding(pad, pad, pad, pad); setTextIsSelectable(true)
            // This is forced to LTR so monospace output stays left-to-right in an RTL layout.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        })
    }
}
internal fun MainUi.showHistoryVisible(visible: Boolean) {
    historyHeader.visibility = if (visible) View.VISIBLE else View.GONE
    historyRows.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Rows are only appended here, and nothing removes earlier ones.
 */
internal fun MainUi.addHistoryRow(name: String, meta: String, onOpen: () -> Unit, onActions: (() -> Unit)? = null) {
    val density = ctx.resources.displayMetrics.density
    fun dp(n: Int) = (n * density).toInt()
    historyRows.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 12f * density
            setStroke(1, UiStyle.color(UiStyle.BORDER))
        }
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // This makes the row reachable by keyboard and accessibility services.
        isClickable = true; isFocusable = true
        contentDescription = "$name، $meta"
        setOnClickListener { onOpen() }
        // الضغطة الطويلة بتفتح الإجراءات لو متاحة.
        if (onActions != null) setOnLongClickListener { onActions(); true }
        addView(TextView(ctx).apply {
            text = name; textSize = 13.5f; setTextColor(UiStyle.color(UiStyle.TEXT))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
        })
        addView(TextView(ctx).apply {
            text = meta; textSize = 11.5f; setTextColor(UiStyle.color(UiStyle.TEXT_SECONDARY))
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
}
