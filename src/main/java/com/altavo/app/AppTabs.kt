/*
 * Builds a screen with a page area on top, a one-pixel border and a bottom bar of two
 * icon-and-label cells, each cell switching to the page at the same index. The lists pages, icons,
 * labels and cells stay aligned by position, so index i refers to the same tab in all four. select
 * shows the page at that index and hides the others, colours that cell's icon and label with the
 * accent colour and the rest muted, and gives that cell a rounded background. It then reports the
 * index through onTab unless notify is false.
 */
package com.altavo.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Bottom navigation: icon + label cells with a highlighted active item. */
internal class AppTabs(
    val ctx: Context,
    home: View,
    downloads: View,
    private val onTab: (Int) -> Unit = {},
) {
    // RTL direction lays the bar's cells out right to left, so tab 0 sits at the right edge.
    val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
    private val content = FrameLayout(ctx)
    private val pages = listOf(home, downloads)
    private val icons = mutableListOf<ImageView>()
    private val labels = mutableListOf<TextView>()
    private val cells = mutableListOf<LinearLayout>()
    // Index of the visible page; it changes only through select.
    var selected = 0
        private set

    init {
        pages.forEach { content.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        // Height 0 with weight 1 gives the content area all the height left after the border and
        // the bar.
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Thin top border separates the bar from the page.
        root.addView(View(ctx).apply { setBackgroundColor(UiStyle.color(UiStyle.BORDER)) },
            LinearLayout.LayoutParams(MATCH_PARENT, 1))
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(UiStyle.color(UiStyle.SURFACE))
            setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 10), dp(ctx, 6))
        }
        // Order must match pages: item 0 opens home and item 1 opens downloads.
        val items = listOf("تحميل" to R.drawable.ic_btn_download, "التحميلات" to R.drawable.ic_tab_downloads)
        items.forEachIndexed { i, (text, iconRes) ->
            val icon = ImageView(ctx).apply { setImageResource(iconRes); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            val label = label(ctx, text, 12f, UiStyle.MUTED, bold = true).apply { gravity = Gravity.CENTER }
            icons.add(icon); labels.add(label)
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                // The tag holds the index, for example "tab1" for the second cell.
                tag = "tab$i"
                contentDescription = text
                setPadding(0, dp(ctx, 7), 0, dp(ctx, 7))
                isClickable = true; isFocusable = true
                addView(icon, LinearLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22)))
                addView(label)
                setOnClickListener { select(i) }
            }
            cells.add(cell)
            // Zero width with weight 1 splits the bar evenly between the cells.
            bar.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = dp(ctx, 4); marginEnd = dp(ctx, 4)
            })
        }
        root.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // notify is false so onTab is not called while the object is still being built.
        select(0, notify = false)
    }

    fun select(i: Int, notify: Boolean = true) {
        selected = i
        // GONE instead of INVISIBLE means hidden pages take no space, while every page stays
        // attached to the content area.
        pages.forEachIndexed { idx, page -> page.visibility = if (idx == i) View.VISIBLE else View.GONE }
        icons.forEachIndexed { idx, icon ->
            icon.setColorFilter(UiStyle.color(if (idx == i) UiStyle.ACCENT else UiStyle.MUTED))
        }
        labels.forEachIndexed { idx, tv -> tv.setTextColor(UiStyle.color(if (idx == i) UiStyle.ACCENT else UiStyle.MUTED)) }
        cells.forEachIndexed { idx, cell ->
            cell.background = if (idx == i) box(ctx, UiStyle.SELECTED_TAB, 14f, false) else null
        }
        if (notify) onTab(i)
    }
}
