/*
 * Builds a right-to-left picker view for playlist items: a quality chip, a select-all box, a
 * selected-count line and a scrollable list of checkboxes, all checked at start. Every checkbox
 * change and chip tap calls refresh, which recounts the checks and rewrites the labels. The caller
 * places view on screen, then reads selectedItems and quality.
 */
package com.altavo.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView

// واجهة قائمة التشغيل: checkboxات لاختيار الفيديوهات + تحديد الكل + الجودة الموحّدة.
// تعيد العناصر المختارة والجودة لمن يستدعيها. لا منطق تحميل هنا.
class PlaylistPicker(
    val ctx: Context,
    val items: List<Playlist.Item>,
    initialQuality: String? = null
) {
    private val checks = ArrayList<CheckBox>()
    /**
     * True only while refresh sets the select-all box, so its listener and the item listeners skip
     * that programmatic change instead of reapplying it to every item.
     */
    private var bulk = false
    /**
     * A null or unknown initialQuality gives -1 here, which becomes 0, the first entry ("best").
     */
    private var qualityIndex = Playlist.QUALITIES.indexOfFirst { it.first == initialQuality }.coerceAtLeast(0)
    private val countText = ctx.label("", 12.5f, UiStyle.TEXT_SECONDARY)
    private val chip = ctx.label("", 13f, UiStyle.ACCENT, true)
    private val all = CheckBox(ctx)
    private fun CheckBox.styled(t: String): CheckBox = apply {
        text = t; textSize = 13.5f; setTextColor(UiStyle.color(UiStyle.TEXT))
        buttonTintList = ColorStateList.valueOf(UiStyle.color(UiStyle.ACCENT))
    }
    val view: View
    init {
        all.styled("تحديد الكل").apply {
            typeface = Typeface.DEFAULT_BOLD
            tag = "selectAll"
            setOnCheckedChangeListener { _, on ->
                if (bulk) return@setOnCheckedChangeListener
                // Each item toggle also runs refresh through its own listener, which may briefly
                // reset the select-all box; the final refresh leaves it matching the count.
                checks.forEach { it.isChecked = on }; refresh()
            }
        }
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, it ->
            val dt = Playlist.durationText(it.durationSec)
            checks.add((CheckBox(ctx).styled("${i + 1}. ${it.title}${if (dt.isEmpty()) "" else "  ($dt)"}")).apply {
                isChecked = true; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setOnCheckedChangeListener { _, _ -> if (!bulk) refresh() }
            })
            list.addView(checks.last(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        chip.apply {
            background = ctx.box(UiStyle.SURFACE_RAISED, 10f)
            setPadding(ctx.dp(12), ctx.dp(8), ctx.dp(12), ctx.dp(8))
            tag = "qualityChip"
            isClickable = true
            // Cycles through the five qualities and wraps, e.g. index 4 ("audio") goes back to 0.
            setOnClickListener { qualityIndex = (qualityIndex + 1) % Playlist.QUALITIES.size; refresh() }
        }
        view = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(chip, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(all, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(8) })
            addView(countText)
            addView(ScrollView(ctx).apply { addView(list) },
                LinearLayout.LayoutParams(MATCH_PARENT, ctx.dp(260)).apply { topMargin = ctx.dp(4) })
        }
        refresh()
    }
    /**
     * Relies on checks holding one box per item, in the same order as items.
     */
    val selectedItems: List<Playlist.Item> get() = items.filterIndexed { i, _ -> checks[i].isChecked }
    val quality: String get() = Playlist.QUALITIES[qualityIndex].first
    private fun refresh() {
        val n = checks.count { it.isChecked }
        countText.text = "المختار: $n من ${items.size}"
        // With no items, 0 equals 0, so the select-all box shows checked.
        bulk = true; all.isChecked = n == items.size; bulk = false
        chip.text = "الجودة: ${Playlist.QUALITIES[qualityIndex].second}  ▾"
    }
}
