/*
 * Builds the app's first tab entirely in code and exposes its widgets so other code can fill and
 * toggle them. MainUi creates each widget as a property, wires its buttons to the callbacks it
 * receives, and then assembles them into the scrolling column held in view. The top-level
 * functions switch the status section among its grant, empty and list states, append status cards
 * and history rows, and build a monospace details view. The Context extensions dp, label and box,
 * with their plain-argument twins, supply the shared sizing, text and rounded-background styling.
 */
package com.altavo.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

// إظهار وإخفاء عناصر شاشة الحالة حسب وضعها.
internal fun showStatusGrant(ui: MainUi) = with(ui) {
    // Grant state: only the folder-picking box shows, and all status action buttons are hidden
    // while no folder is available.
    statusGrantBox.visibility = View.VISIBLE
    statusListBox.visibility = View.GONE
    statusHint.visibility = View.GONE
    statusReselect.visibility = View.GONE
    statusRefresh.visibility = View.GONE
    statusChange.visibility = View.GONE
    statusSaveAll.visibility = View.GONE
}

/**
 * Empty state: the text goes into statusHint and shows with reselect, refresh and change, while
 * the card strip and save-all stay hidden.
 */
internal fun showStatusEmpty(ui: MainUi, text: String) = with(ui) {
    statusGrantBox.visibility = View.GONE
    statusListBox.visibility = View.GONE
    statusHint.text = text; statusHint.visibility = View.VISIBLE
    statusReselect.visibility = View.VISIBLE
    statusRefresh.visibility = View.VISIBLE
    statusChange.visibility = View.VISIBLE
    statusSaveAll.visibility = View.GONE
}

/**
 * List state: statusHint only hides and keeps its old text. All three state functions set the same
 * seven views, so each call fully replaces the previous state.
 */
internal fun showStatusList(ui: MainUi) = with(ui) {
    statusGrantBox.visibility = View.GONE
    statusHint.visibility = View.GONE
    statusReselect.visibility = View.GONE
    statusListBox.visibility = View.VISIBLE
    statusRefresh.visibility = View.VISIBLE
    statusChange.visibility = View.VISIBLE
    statusSaveAll.visibility = View.VISIBLE
}
/**
 * Appends one card to statusRow and never clears it, so refilling the strip needs the earlier
 * cards removed first or they remain. The local dp truncates: at density 2.75, dp(120) is 330 px
 * and dp(10) is 27.5 cut to 27.
 */
internal fun addStatusCard(ui: MainUi, thumb: Bitmap?, name: String, kindLabel: String, onSave: () -> Unit) = with(ui) {
    val density = ctx.resources.displayMetrics.density
    fun dp(n: Int) = (n * density).toInt()
    statusRow.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A fixed 120dp width plus a 10dp end margin lines the cards up as equal tiles in the
        // horizontal scroll.
        layoutParams = LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = dp(10) }

        // كارت مختصر: ثامنيل + بادج نوع + اسم مصغّر + زر حفظ.
        val box = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 12f * density
                setStroke(1, UiStyle.color(UiStyle.BORDER))
            }
            // The outline comes from the rounded GradientDrawable background, so clipping to it
            // keeps the center-cropped thumbnail inside the rounded corners.
            clipToOutline = true
        }
        if (thumb != null) {
            box.addView(ImageView(ctx).apply {
                setImageBitmap(thumb); scaleType = ImageView.ScaleType.CENTER_CROP
            })
        } else {
            // مفيش ثامنيل: أيقونة بديلة صغيرة في النص
            box.addView(ImageView(ctx).apply {
                // The placeholder is tinted muted and held at 28dp in the center, unlike the
                // thumbnail, which fills the frame.
                setImageResource(R.drawable.ic_btn_status); setColorFilter(UiStyle.color(UiStyle.MUTED))
                layoutParams = FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER)
            })
        }
        // FrameLayout draws children in the order they are added, so the badge added after the
        // image sits on top, in the bottom start corner.
        box.addView(TextView(ctx).apply {
            text = kindLabel; textSize = 10f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = GradientDrawable().apply { setColor(0xB3000000.toInt()); cornerRadius = 6f * density }
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
        })
        // The frame is 120 by 160dp, matching the card width so the name and button below line up
        // with it.
        addView(box, LinearLayout.LayoutParams(dp(120), dp(160)))

        addView(TextView(ctx).apply {
            text = name; textSize = 10f; setTextColor(UiStyle.color(UiStyle.MUTED))
            // Middle ellipsizing keeps both the start and the end of a long file name visible on
            // one line.
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })

        addView(Button(ctx).apply {
            text = "حفظ"; textSize = 12f; isAllCaps = false; contentDescription = "حفظ $name"
            setTextColor(UiStyle.color(UiStyle.ACCENT))
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 10f * density
                setStroke(1, UiStyle.color(UiStyle.BORDER))
            }
            // TextView's minHeight and View's minimumHeight are separate limits and the larger
            // wins, so both are set. Clearing the state list animator drops the default pressed
            // elevation change.
            minHeight = dp(36); minimumHeight = dp(36); setPadding(0, 0, 0, 0); stateListAnimator = null
            setOnClickListener { onSave() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
    })
}
// ==== شاشة التحميلات: كروت سجل بنفس إحساس شاشة الحالة — تضغط تفتح، ضغطة طويلة بالإجراءات ====

// سكرول لعرض التفاصيل — نص monospace قابل للتحديد، من الشمال لليمين.
internal fun detailsView(ctx: Context, text: String): ScrollView {
    // 16dp is converted to pixels once and reused for all four sides.
    val pad = (16 * ctx.resources.displayMetrics.density).toInt()
    return ScrollView(ctx).apply {
        addView(TextView(ctx).apply {
            this.text = text; textSize = 11f; typeface = Typeface.MONOSPACE
            setTextColor(UiStyle.color(UiStyle.TEXT))
            background = GradientDrawable().apply {
                setColor(UiStyle.color(UiStyle.SURFACE)); cornerRadius = 12 * ctx.resources.displayMetrics.density
            }
            setPadding(pad, pad, pad, pad); setTextIsSelectable(true)
            // Left-to-right direction keeps the technical text unmirrored even inside a
            // right-to-left parent like the main column.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        })
    }
}
/**
 * Header and rows always switch together, so the title never shows without its list.
 */
internal fun MainUi.showHistoryVisible(visible: Boolean) {
    historyHeader.visibility = if (visible) View.VISIBLE else View.GONE
    historyRows.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Appends a row to historyRows; rows build up until removed elsewhere. The long-press listener
 * returns true, so the press is consumed and no click follows it. Without onActions, a long press
 * does nothing.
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
        isClickable = true; isFocusable = true
        // Joining name and meta lets a screen reader announce the whole row at one focus stop.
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
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(2) })
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
}

// مساعدات بناء الواجهة بالكود: تتنادي ctx.dp(n) أو dp(ctx, n)، والاتنين نفس الحاجة.
// الألوان بأسماء UiStyle (نص hex).
internal fun Context.dp(n: Int) = (n * resources.displayMetrics.density).toInt()
/**
 * Context.dp compiles to a static method taking a Context and an Int, the same JVM signature as
 * this function. The distinct JvmName lets both exist in one file, and the same holds for labelOf
 * and boxOf.
 */
@JvmName("dpOf") internal fun dp(ctx: Context, n: Int) = ctx.dp(n)

/**
 * colour is a UiStyle key resolved through UiStyle.color. bold switches to the default bold
 * typeface; otherwise the TextView keeps its own.
 */
internal fun Context.label(text: String, sizeSp: Float, colour: String, bold: Boolean = false) = TextView(this).apply {
    this.text = text; textSize = sizeSp; setTextColor(UiStyle.color(colour))
    if (bold) typeface = Typeface.DEFAULT_BOLD
}
@JvmName("labelOf") internal fun label(ctx: Context, text: String, sizeSp: Float, colour: String, bold: Boolean = false) =
    ctx.label(text, sizeSp, colour, bold)

/**
 * Each call returns a new drawable, so views never share one background. The radius is in dp: 12
 * at density 3 gives 36 px. The stroke width of 1 stays one pixel at any density.
 */
internal fun Context.box(fill: String, cornerDp: Float, stroke: Boolean = true) = GradientDrawable().apply {
    setColor(UiStyle.color(fill)); cornerRadius = cornerDp * resources.displayMetrics.density
    if (stroke) setStroke(1, UiStyle.color(UiStyle.BORDER))
}
@JvmName("boxOf") internal fun box(ctx: Context, fill: String, cornerDp: Float, stroke: Boolean = true) = ctx.box(fill, cornerDp, stroke)

/**
 * التبويب الأول: الرابط والتحليل والتحميل والأدوات والحالات. الواجهة بس — كل زرار بينادي
 * الـ callback بتاعه، والسلوك كله في MainActivity.
 */
internal class MainUi(
    val ctx: Context,
    labels: List<String>,
    onAnalyze: () -> Unit, onDownload: () -> Unit, onProbe: () -> Unit, onErrDetails: () -> Unit,
    onPickFile: () -> Unit, onGrantStatuses: () -> Unit, onResume: () -> Unit, onCancelDownload: () -> Unit,
    onRetry: () -> Unit, onSaveAll: () -> Unit, onPlaylist: () -> Unit, onSettings: () -> Unit,
) {
    // زرار بأيقونة وكلمة؛ الأساسي مليان بلون PRIMARY، والمعطّل باهت عشان حالته تبان.
    private fun button(text: String, icon: Int?, primary: Boolean, onClick: () -> Unit) = Button(ctx).apply {
        // Clearing stateListAnimator removes the default elevation animation, so the flat buttons
        // stay flat when pressed.
        this.text = text; textSize = 13.5f; isAllCaps = false; stateListAnimator = null
        minHeight = ctx.dp(44); minimumHeight = ctx.dp(44); setPadding(ctx.dp(10), 0, ctx.dp(10), 0)
        // ColorStateList uses the first matching state set, so the disabled entry must come before
        // the empty set, which matches everything. Disabled text is muted; enabled text is white
        // on primary buttons and TEXT otherwise.
        setTextColor(ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(UiStyle.color(UiStyle.MUTED), if (primary) Color.WHITE else UiStyle.color(UiStyle.TEXT))))
        // StateListDrawable also picks the first match: disabled, then pressed, then the empty
        // catch-all. Moving the empty set earlier would hide the other two. Primary buttons drop
        // the border when pressed or normal; secondary ones keep it.
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), ctx.box(UiStyle.SURFACE, 12f))
            addState(intArrayOf(android.R.attr.state_pressed),
                ctx.box(if (primary) UiStyle.PRIMARY_PRESSED else UiStyle.SURFACE, 12f, !primary))
            addState(intArrayOf(), ctx.box(if (primary) UiStyle.PRIMARY else UiStyle.SURFACE_RAISED, 12f, !primary))
        }
        if (icon != null) {
            // Compound drawables need bounds set before setCompoundDrawablesRelative, so the icon
            // is sized to 18dp here. The !! throws if the id can't be loaded. Relative placement
            // puts the icon at the start edge, which is the right side in this RTL column.
            val d = ctx.getDrawable(icon)!!.mutate().apply { setBounds(0, 0, ctx.dp(18), ctx.dp(18)) }
            setCompoundDrawablesRelative(d, null, null, null); compoundDrawablePadding = ctx.dp(6)
        }
        setOnClickListener { onClick() }
    }

    // Each child gets width 0 and weight 1, so the children split the row equally. Three buttons
    // each take a third, less 3dp on each side.
    private fun row(vararg views: View) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ctx.dp(3); marginEnd = ctx.dp(3) }) }
    }

    val url = EditText(ctx).apply {
        hint = "الصق رابط الفيديو هنا"; textSize = 14f; setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setTextColor(UiStyle.color(UiStyle.TEXT)); setHintTextColor(UiStyle.color(UiStyle.MUTED))
        background = ctx.box(UiStyle.SURFACE, 12f); setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
    }
    // Starts disabled, so analysis can't run until something enables the button.
    val analyze = button("تحليل الرابط", R.drawable.ic_btn_analyze, true, onAnalyze).apply { isEnabled = false }
    private val thumbView = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
    val info = ctx.label("", 14f, UiStyle.TEXT).apply {
        hint = "اسم الفيديو ومدته هيظهروا هنا بعد التحليل"; setHintTextColor(UiStyle.color(UiStyle.MUTED))
    }
    /** صورة الفيديو في كارت البيانات؛ null بتخفيها. */
    var infoThumb: Bitmap? = null
        set(v) { field = v; thumbView.setImageBitmap(v); thumbView.visibility = if (v == null) View.GONE else View.VISIBLE }
    // ArrayAdapter's add, remove and clear need a mutable backing list. Copying labels into a new
    // ArrayList allows those edits and keeps them off the caller's list.
    val qualityAdapter: ArrayAdapter<String> =
        object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, ArrayList(labels)) {
            // simple_spinner_item inflates a TextView, so the cast holds. The colours are set
            // again on every call because the views are recycled.
            override fun getView(p: Int, v: View?, parent: ViewGroup) =
                (super.getView(p, v, parent) as TextView).apply { setTextColor(UiStyle.color(UiStyle.TEXT)) }
            override fun getDropDownView(p: Int, v: View?, parent: ViewGroup) =
                (super.getDropDownView(p, v, parent) as TextView).apply {
                    setTextColor(UiStyle.color(UiStyle.TEXT)); setBackgroundColor(UiStyle.color(UiStyle.SURFACE))
                }
        }
    val quality = Spinner(ctx).apply {
        adapter = qualityAdapter; background = ctx.box(UiStyle.SURFACE, 12f); visibility = View.GONE
    }
    val download = button("تحميل", R.drawable.ic_btn_download, true, onDownload).apply { visibility = View.GONE }
    // With max at 100, progress values act as percentages.
    val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100; visibility = View.GONE; progressTintList = ColorStateList.valueOf(UiStyle.color(UiStyle.ACCENT))
    }
    val status = ctx.label("جارٍ تجهيز المحرك...", 14f, UiStyle.TEXT_SECONDARY).apply { setLineSpacing(0f, 1.3f) }
    val queueText = ctx.label("", 13f, UiStyle.WARN, true).apply {
        visibility = View.GONE; background = ctx.box(UiStyle.SURFACE, 10f)
        setPadding(ctx.dp(12), ctx.dp(8), ctx.dp(12), ctx.dp(8))
    }
    val resumeDownload = button("أكمل التحميل", R.drawable.ic_btn_download, false, onResume).apply { visibility = View.GONE }
    val retryDownload = button("حاول تاني", R.drawable.ic_btn_retry, false, onRetry).apply { visibility = View.GONE }
    val cancelDownload = button("إلغاء التحميل", null, false, onCancelDownload).apply {
        visibility = View.GONE; setTextColor(UiStyle.color(UiStyle.ERROR))
    }
    val wifiSwitch = Switch(ctx).apply { contentDescription = "تحميل على الواي فاي بس" }
    val wifiRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
        addView(ctx.label("تحميل على الواي فاي بس", 14f, UiStyle.TEXT), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(wifiSwitch)
    }

    // Shown by showStatusGrant. Its button calls onGrantStatuses, the same callback as
    // statusReselect and statusChange.
    val statusGrantBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; background = ctx.box(UiStyle.SURFACE, 14f)
        setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(12))
        addView(ctx.label("احفظ الحالات اللي شفتها: اختار فولدر .Statuses (أو فولدر Media اللي جواه) مرة واحدة بس.",
            13f, UiStyle.TEXT_SECONDARY))
        addView(button("اختيار فولدر الحالات", R.drawable.ic_btn_status, true, onGrantStatuses),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(10) })
    }
    val statusRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    // statusRow sits inside this horizontal scroll, so cards from addStatusCard scroll sideways
    // once they are wider than the screen.
    val statusListBox = HorizontalScrollView(ctx).apply { addView(statusRow); visibility = View.GONE }
    val statusHint = ctx.label("", 13f, UiStyle.TEXT_SECONDARY).apply { visibility = View.GONE }
    val statusReselect = button("اختيار الفولدر تاني", R.drawable.ic_btn_status, false, onGrantStatuses).apply { visibility = View.GONE }
    val statusRefresh = button("تحديث", null, false) {}.apply { visibility = View.GONE }
    val statusChange = button("تغيير الفولدر", null, false, onGrantStatuses).apply { visibility = View.GONE }
    val statusSaveAll = button("حفظ الكل", R.drawable.ic_btn_download, true, onSaveAll).apply { visibility = View.GONE }
    val historyHeader = ctx.label("آخر التحميلات", 16f, UiStyle.TEXT, true).apply { visibility = View.GONE }
    val historyRows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }

    /** عدد التحميلات المستنية؛ صفر بيخفي السطر. */
    fun showQueue(n: Int) {
        // The text is set even when n is 0, and visibility alone decides: showQueue(0) hides the
        // line, and showQueue(2) shows it with the count 2.
        queueText.text = "في الطابور $n تحميل مستني (ضغطة طويلة للمسح)"
        queueText.visibility = if (n > 0) View.VISIBLE else View.GONE
    }

    // Kotlin runs property initializers in declaration order, so every widget this block adds must
    // be declared above it. Otherwise addView would receive a still-null property.
    val view = ScrollView(ctx).apply {
        setBackgroundColor(UiStyle.color(UiStyle.BG))
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_logo) }, LinearLayout.LayoutParams(ctx.dp(36), ctx.dp(36)))
            addView(ctx.label("AltaVo", 24f, UiStyle.TEXT, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ctx.dp(10) })
            addView(button("الإعدادات", R.drawable.ic_settings, false, onSettings))
        }
        val infoCard = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; background = ctx.box(UiStyle.SURFACE, 14f)
            setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            addView(thumbView, LinearLayout.LayoutParams(ctx.dp(96), ctx.dp(64)).apply { marginEnd = ctx.dp(12) })
            addView(info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        addView(LinearLayout(ctx).apply {
            // Right-to-left direction on the inner column mirrors start and end, so each row
            // places its first view on the right.
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(ctx.dp(20), ctx.dp(24), ctx.dp(20), ctx.dp(24))
            // List order is the top-to-bottom order on screen. Each entry gets full width and a
            // 12dp top margin, and the grouped rows share one line in equal parts.
            listOf(header, url, row(analyze, button("قائمة تشغيل", R.drawable.ic_chevron, false, onPlaylist)),
                infoCard, quality, download, bar, status, queueText, row(resumeDownload, retryDownload, cancelDownload),
                wifiRow, row(button("تفاصيل فنية", R.drawable.ic_btn_details, false, onErrDetails),
                    button("فحص المحرك", R.drawable.ic_btn_selftest, false, onProbe),
                    button("فحص ملف", R.drawable.ic_btn_inspect, false, onPickFile)),
                ctx.label("الحالات", 16f, UiStyle.TEXT, true), statusGrantBox, statusListBox, statusHint,
                row(statusReselect, statusRefresh, statusChange), statusSaveAll, historyHeader, historyRows,
            ).forEach { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ctx.dp(12) }) }
        })
    }
}
