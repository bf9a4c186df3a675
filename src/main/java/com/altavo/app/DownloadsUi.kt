/*
 * Builds the downloads screen in code and keeps it in step with a list of history entries. show()
 * stores the entries and the open, share and delete callbacks, then calls render(). render()
 * rebuilds the whole screen from that state: it filters by the search text, orders by the sort
 * mode, toggles the search and sort rows and the empty block, refreshes the summary and chip
 * highlight, and creates one row per entry. Typing in the search field or tapping a chip changes
 * query or sortMode and calls render() again with the stored callbacks. Before the first show(),
 * render() has not run, so the controls and the empty block stay hidden and the summary is blank.
 */
package com.altavo.app

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Downloads screen: a scrolling list of downloaded files with a search field,
 * sort chips and open/share/delete actions on every row.
 */
class DownloadsUi(val ctx: Context) {

    /**
     * Holds one view per shown entry; render() clears and refills it on every call, so no row view
     * outlives a render.
     */
    private val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Summary line and the empty-state block shown when no row is listed.
    private val summary = ctx.label("", 13f, UiStyle.TEXT_SECONDARY)
    /**
     * This text only covers the state before the first render; render() rewrites both emptyTitle
     * and emptyBody each call, choosing between the no-downloads and no-match wording by whether
     * the trimmed query is empty.
     */
    private val emptyTitle = ctx.label("لسه مفيش تحميلات", 16f, UiStyle.TEXT, true).apply {
        gravity = Gravity.CENTER
    }
    private val emptyBody = ctx.label(
        "أي فيديو تنزّله من التبويب الأول هيظهر هنا، وتقدر تفتحه وتشاركه وتمسحه من غير ما تخرج من التطبيق.",
        13.5f, UiStyle.TEXT_SECONDARY
    ).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.35f) }
    /**
     * Starts GONE and only render() makes it visible.
     */
    private val empty = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, ctx.dp(40), 0, 0)
        addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_tab_downloads)
            setColorFilter(UiStyle.color(UiStyle.MUTED))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44)))
        addView(emptyTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(16) })
        addView(emptyBody, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(8) })
        visibility = View.GONE
    }

    // Search and sort controls; hidden until there is at least one download.
    private var query = ""
    /**
     * render() compares this value directly with chip indexes, so it must stay within 0..2; any
     * other value would keep the given order and highlight no chip.
     */
    private var sortMode = SORT_NEWEST
    /**
     * Unfiltered copy of the entries from the last show(); render() derives the shown list from it
     * and never changes it, so clearing the search brings back every entry.
     */
    private val all = mutableListOf<History.Entry>()
    private val sortChips = mutableListOf<TextView>()
    private val search = EditText(ctx).apply {
        hint = "ابحث باسم الملف"
        textSize = 14f
        setTag("downloadsSearch")
        setTextColor(UiStyle.color(UiStyle.TEXT))
        setHintTextColor(UiStyle.color(UiStyle.MUTED))
        background = null
        setPadding(ctx.dp(8), 0, 0, 0)
        minHeight = ctx.dp(44)
        inputType = InputType.TYPE_CLASS_TEXT
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Fires after every edit, including each typed character, and each call rebuilds all
            // rows; a null Editable becomes an empty query, which lists everything.
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString().orEmpty(); render()
            }
        })
    }
    private val searchRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = ctx.box(UiStyle.SURFACE, 14f)
        setPadding(ctx.dp(12), 0, ctx.dp(12), 0)
        visibility = View.GONE
        addView(ImageView(ctx).apply {
            setImageResource(R.drawable.ic_search)
            setColorFilter(UiStyle.color(UiStyle.MUTED))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ctx.dp(18), ctx.dp(18)))
        addView(search, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }
    private val sortRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        // One chip per sort mode; its position in sortChips equals its mode.
        for ((text, mode) in listOf("الأحدث" to SORT_NEWEST, "الأكبر" to SORT_LARGEST, "الاسم" to SORT_NAME)) {
            val chip = ctx.label(text, 12.5f, UiStyle.TEXT_SECONDARY, true).apply {
                gravity = Gravity.CENTER
                setPadding(ctx.dp(12), ctx.dp(7), ctx.dp(12), ctx.dp(7))
                isClickable = true
                isFocusable = true
                tag = "sort$mode"
                // The click only stores the mode and re-renders; render() then moves the highlight
                // to this chip.
                setOnClickListener { sortMode = mode; render() }
            }
            sortChips.add(chip)
            addView(chip, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = ctx.dp(8) })
        }
    }

    val view: ScrollView = run {
        val content = LinearLayout(ctx).apply {
            // Children inherit this right-to-left direction, so start and end margins and paddings
            // resolve mirrored, for example the chips' marginEnd falls on their left side.
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(ctx.dp(20), ctx.dp(32), ctx.dp(20), ctx.dp(20))
            setBackgroundColor(UiStyle.color(UiStyle.BG))
            addView(ctx.label("التحميلات", 26f, UiStyle.TEXT, true))
            addView(summary, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(2) })
            addView(searchRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(14) })
            addView(sortRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
            addView(empty, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(8) })
        }
        // Only this ScrollView is exposed; the caller places it in its own hierarchy.
        ScrollView(ctx).apply { addView(content); setBackgroundColor(UiStyle.color(UiStyle.BG)); setTag("downloads") }
    }

    /**
     * Replaces the entry list as a whole rather than merging it, while query and sortMode are
     * kept, so a repeated show() keeps the current filter and order.
     */
    fun show(
        entries: List<History.Entry>,
        onOpen: (History.Entry) -> Unit,
        onShare: (History.Entry) -> Unit,
        onDelete: (History.Entry) -> Unit
    ) {
        // Stored before render(), because render() builds every row with these callbacks and
        // reuses them on later search or sort changes.
        this.onOpen = onOpen
        this.onShare = onShare
        this.onDelete = onDelete
        all.clear()
        all.addAll(entries)
        render()
    }

    // ضغطة طويلة على أي صف بتفتح كل إجراءاته (ومنها نسخ الرابط الأصلي).
    var onActions: (History.Entry) -> Unit = {}

    // Callbacks from the last show(), reused when search or sort re-renders.
    private var onOpen: (History.Entry) -> Unit = {}
    private var onShare: (History.Entry) -> Unit = {}
    private var onDelete: (History.Entry) -> Unit = {}

    /**
     * Worked example: entries A (5000 KB), b (200 KB), C (900 KB) with an empty query give A, C, b
     * under SORT_LARGEST and A, b, C under SORT_NAME, because names are lowercased before
     * comparing, so upper- and lower-case names are not split apart.
     */
    private fun render() {
        val q = query.trim()
        // The query is trimmed, so a query of only spaces counts as empty, and " clip " matches
        // "MyCLIP.mp4" because of ignoreCase.
        val base = all.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
        val shown = when (sortMode) {
            // Both sorts are stable, so entries with equal sizes or equal lowercased names keep
            // the order they were given in.
            SORT_LARGEST -> base.sortedByDescending { it.sizeKb }
            SORT_NAME -> base.sortedBy { it.name.lowercase() }
            else -> base   // SORT_NEWEST keeps the order the entries were given in
        }
        list.removeAllViews()
        // Based on all rather than shown, so the search and sort rows stay visible when a query
        // matches nothing and the user can still edit or clear it.
        val hasAny = all.isNotEmpty()
        searchRow.visibility = if (hasAny) View.VISIBLE else View.GONE
        sortRow.visibility = if (hasAny) View.VISIBLE else View.GONE
        // The empty state doubles as the no-match message while a query is active.
        empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        emptyTitle.text = if (q.isEmpty()) "لسه مفيش تحميلات" else "مفيش ملف بالاسم ده"
        emptyBody.text =
            if (q.isEmpty()) "أي فيديو تنزّله من التبويب الأول هيظهر هنا، وتقدر تفتحه وتشاركه وتمسحه من غير ما تخرج من التطبيق."
            else "جرّب كلمة تانية من اسم الملف، أو امسح البحث عشان تشوف كل التحميلات."
        // Example: 10 entries and a query matching three files of 100, 200 and 300 KB gives "3 of
        // 10" with 600 KB passed to Output.sizeText; without a query, all 10 entries and their
        // total size go to History.summaryText.
        summary.text = when {
            !hasAny -> ""
            // While filtering, count and size cover only the matches; the size
            // is wrapped in a left-to-right isolate.
            q.isNotEmpty() -> "نتيجة ${shown.size} من ${all.size} ملف • \u2066${Output.sizeText(shown.sumOf { it.sizeKb })}\u2069"
            else -> History.summaryText(all.size, all.sumOf { it.sizeKb })
        }
        // Highlight the chip of the active sort mode.
        sortChips.forEachIndexed { i, chip ->
            val active = i == sortMode
            // Active chips get the accent text on the raised surface; all others are reset, so
            // only one chip looks selected.
            chip.setTextColor(UiStyle.color(if (active) UiStyle.ACCENT else UiStyle.TEXT_SECONDARY))
            chip.background = ctx.box(if (active) UiStyle.SURFACE_RAISED else UiStyle.SURFACE, 10f)
        }
        // Rows are built with the stored callbacks, so every row calls the handlers from the
        // latest show().
        for (e in shown) {
            list.addView(row(e, onOpen, onShare, onDelete),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
        }
    }

    // One button of a row's action bar.
    private fun rowAction(e: History.Entry, text: String, color: String, tag: String,
        onClick: () -> Unit) = Button(ctx).apply {
        this.text = text
        textSize = 13f
        isAllCaps = false
        setTextColor(UiStyle.color(color))
        setTag(tag)
        // Each action's description names its file.
        contentDescription = "$text ${e.name}"
        background = ctx.box(UiStyle.SURFACE_RAISED, 10f)
        minHeight = ctx.dp(40)
        // TextView's min height and View's minimum height are separate floors and the larger one
        // wins, so both are set to bring the button down to 40dp.
        setMinimumHeight(ctx.dp(40))
        // Zero padding lets the label fit inside a one-third-width cell.
        setPadding(0, 0, 0, 0)
        // Removes the default press elevation animation so the button stays flat on its rounded
        // box.
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    /**
     * Callbacks arrive as parameters; render() passes the stored ones.
     */
    private fun row(
        e: History.Entry,
        onOpen: (History.Entry) -> Unit,
        onShare: (History.Entry) -> Unit,
        onDelete: (History.Entry) -> Unit
    ): View {
        val r = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = ctx.box(UiStyle.SURFACE, 14f)
            setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
            // Returning true consumes the long press so no click follows; onActions is read at
            // press time, so assigning it after the rows exist still takes effect.
            setOnLongClickListener { onActions(e); true }
        }
        // Kind badge followed by the name, capped at two lines with a middle ellipsis.
        val kind = ctx.label(History.kindLabel(e.name), 10.5f, UiStyle.ACCENT, true).apply {
            background = ctx.box(UiStyle.SURFACE_RAISED, 6f, false)
            setPadding(ctx.dp(7), ctx.dp(2), ctx.dp(7), ctx.dp(2))
        }
        val title = ctx.label(e.name, 14f, UiStyle.TEXT).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        r.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(kind, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = ctx.dp(8) })
            addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        r.addView(ctx.label(History.metaText(e.sizeKb, e.dateAddedSec), 11.5f, UiStyle.TEXT_SECONDARY),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ctx.dp(4) })
        r.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(rowAction(e, "فتح", UiStyle.ACCENT, "open") { onOpen(e) }, actionCell())
            addView(rowAction(e, "مشاركة", UiStyle.TEXT, "share") { onShare(e) }, actionCell())
            addView(rowAction(e, "حذف", UiStyle.ERROR, "delete") { onDelete(e) }, actionCell())
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
        return r
    }

    // Equal-weight cell so the three actions split the row.
    private fun actionCell() = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
        // A fresh params object per call so no two buttons share one; 3dp on each side leaves a
        // 6dp gap between neighbouring buttons.
        marginStart = ctx.dp(3); marginEnd = ctx.dp(3)
    }

    companion object {
        /**
         * These values double as indexes into sortChips, so they must stay 0, 1, 2 in the same
         * order as the chip loop in sortRow.
         */
        const val SORT_NEWEST = 0
        const val SORT_LARGEST = 1
        const val SORT_NAME = 2
    }
}
