/*
 * Builds the app's themed dialog card as a plain view tree. content() stacks a bold title, an
 * optional message and an optional body in a vertical card, then adds one button per Action from
 * actionButton(), which styles it by Kind. Every colour is read from UiStyle when the view is
 * built, so a later change of UiStyle.night does not restyle a card that already exists. show()
 * wraps content() in an AlertDialog and turns each tapped index into dismiss-then-onClick; callers
 * of content() get only the index and must handle actions themselves.
 */
package com.altavo.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The app's themed dialog — a rounded card with a bold title, optional message and body,
 * and the actions as a right-aligned row (up to two) or a full-width column.
 * `show()` builds its own `AlertDialog` around it; `content()` is the same view WITHOUT
 * the dialog chrome, for screens that host it themselves.
 */
object VgDialog {
    enum class Kind { PRIMARY, SECONDARY, TEXT, DANGER }
    /**
     * onClick is only run by show(); content() reports just the tapped index to its caller.
     */
    data class Action(val label: String, val kind: Kind, val onClick: () -> Unit = {})

    /**
     * Truncates rather than rounds: at density 2.75, 42 dp gives 115.5 and becomes 115 px.
     */
    private fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun Context.dpf(v: Float) = v * resources.displayMetrics.density

    private fun Context.rounded(fill: Int, corner: Float, stroke: Boolean = false) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dpf(corner)
            // The stroke width is 1 raw pixel, not 1 dp, so it stays hairline on dense screens.
            if (stroke) setStroke(1, UiStyle.color(UiStyle.BORDER))
        }

    /** Rounded background showing [pressed] while pressed and [normal] otherwise. */
    private fun Context.pressable(normal: Int, pressed: Int, corner: Float, stroke: Boolean = false) =
        StateListDrawable().apply {
            // The pressed state must be added first, because the empty state set matches every
            // state and would otherwise always win.
            addState(intArrayOf(android.R.attr.state_pressed), rounded(pressed, corner, stroke))
            addState(intArrayOf(), rounded(normal, corner, stroke))
        }

    private fun Context.actionButton(a: Action): Button = Button(this).apply {
        text = a.label
        isAllCaps = false
        // Removing the state list animator drops the default button's press elevation, so only the
        // background change marks a press.
        stateListAnimator = null
        when (a.kind) {
            Kind.PRIMARY -> {
                textSize = 14.5f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                        // Both gradient ends are the same colour, so the pressed fill is flat
                        // while the normal fill runs from PRIMARY to PRIMARY_DEEP.
                        colors = intArrayOf(UiStyle.color(UiStyle.PRIMARY_PRESSED), UiStyle.color(UiStyle.PRIMARY_PRESSED))
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT; cornerRadius = dpf(12f)
                    })
                    addState(intArrayOf(), GradientDrawable().apply {
                        colors = intArrayOf(UiStyle.color(UiStyle.PRIMARY), UiStyle.color(UiStyle.PRIMARY_DEEP))
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT; cornerRadius = dpf(12f)
                    })
                }
            }
            Kind.SECONDARY -> {
                textSize = 14f
                setTextColor(UiStyle.color(UiStyle.TEXT))
                background = pressable(UiStyle.color(UiStyle.SURFACE_RAISED), UiStyle.color(UiStyle.SURFACE), 12f, stroke = true)
            }
            Kind.TEXT -> {
                textSize = 14f
                setTextColor(UiStyle.color(UiStyle.ACCENT))
                background = pressable(Color.TRANSPARENT, UiStyle.color(UiStyle.SURFACE), 12f)
            }
            Kind.DANGER -> {
                textSize = 14f
                setTextColor(UiStyle.color(UiStyle.ERROR))
                background = pressable(Color.TRANSPARENT, UiStyle.color(UiStyle.SURFACE), 12f)
            }
        }
        // Vertical padding is zero, so the 42 dp minimum height alone sets the button's height.
        minHeight = dp(42)
        setPadding(dp(14), 0, dp(14), 0)
    }

    private fun Context.contentLp(marginTopDp: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(marginTopDp) }

    /** The themed card WITHOUT dialog chrome, for embedding in a screen's own layout.
     *  [body] sits between the copy and the actions (e.g. a list); [onAction] gets the
     *  index of the tapped action. */
    fun content(
        ctx: Context, title: String, message: String?, actions: List<Action>,
        body: View? = null, onAction: (Int) -> Unit = {}
    ): View {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.rounded(UiStyle.color(UiStyle.SURFACE), 20f, stroke = true)
            setPadding(ctx.dp(20), ctx.dp(18), ctx.dp(20), ctx.dp(14))
            // With RTL direction, Gravity.START on the title and message puts the text on the
            // right edge; child views inherit this unless they set their own direction.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            minimumWidth = ctx.dp(300)
        }
        card.addView(TextView(ctx).apply {
            text = title; textSize = 17f; setTextColor(UiStyle.color(UiStyle.TEXT))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.START
        }, ctx.contentLp(0))
        if (message != null) card.addView(TextView(ctx).apply {
            text = message; textSize = 14f; setTextColor(UiStyle.color(UiStyle.TEXT_SECONDARY))
            setLineSpacing(0f, 1.35f)
            gravity = Gravity.START
        }, ctx.contentLp(10))
        if (body != null) card.addView(body, ctx.contentLp(12))
        // Zero, one or two actions go in a row; an empty list still adds an empty row with its 16
        // dp top margin. Three or more become full-width buttons stacked in list order.
        if (actions.size <= 2) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                layoutDirection = View.LAYOUT_DIRECTION_LTR // last action ends up leftmost
            }
            // In the LTR row packed to the END, adding in reverse puts actions[0] at the right
            // edge. For [Save, Cancel], Cancel is added first and sits left of Save.
            actions.indices.reversed().forEach { i ->
                val btn = ctx.actionButton(actions[i]).apply {
                    // i keeps the action's original list index even though buttons are added in
                    // reverse.
                    setOnClickListener { onAction(i) }
                }
                row.addView(btn, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = ctx.dp(8) })
            }
            card.addView(row, ctx.contentLp(16))
        } else {
            actions.forEachIndexed { i, a ->
                card.addView(ctx.actionButton(a).apply { setOnClickListener { onAction(i) } },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = ctx.dp(8) })
            }
        }
        return card
    }

    /** A full dialog showing [content]; tapping an action dismisses it and runs the
     *  action's onClick. The window background is made transparent so the rounded card
     *  shows. */
    fun show(ctx: Context, title: String, message: String?, actions: List<Action>, body: View? = null): AlertDialog {
        // lateinit lets the click lambda refer to the dialog before it is assigned; the lambda
        // only runs on a tap, after the assignment.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(ctx).create()
        dialog.setView(content(ctx, title, message, actions, body) { i ->
            dialog.dismiss()
            actions[i].onClick()
        })
        dialog.show()
        // If window is null, the call is skipped and the default window background stays behind
        // the card.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }
}
