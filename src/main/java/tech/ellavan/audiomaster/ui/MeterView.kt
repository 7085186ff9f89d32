/*
 * Turns linear peak samples into a rounded horizontal bar filled to the current level, plus a thin
 * marker holding the recent maximum. Each set call updates level, hold and holdAge, then
 * invalidates so onDraw repaints from those fields.
 */
package tech.ellavan.audiomaster.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.linToDb

/** VU-style peak meter with slow hold. */
class MeterView(c: Context) : View(c) {
    var level = 0f; private var hold = 0f; private var holdAge = 0
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG); private val fg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val holdPaint = Paint(Paint.ANTI_ALIAS_FLAG); private val r = RectF()
    init { bg.color = Ui.col(c, R.color.meter_bg); holdPaint.color = Ui.col(c, R.color.text_muted)
        layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(c, 7)).apply { topMargin = Ui.dp(c, 8) } }

    /** Maps a linear peak from -60..0 dBFS to 0..1. */
    fun set(peak: Float) {
        // A linToDb result of -30 gives (−30+60)/60 = 0.5; anything at or below -60 gives 0.
        val v = ((linToDb(peak) + 60f) / 60f).coerceIn(0f, 1f)
        level = v
        // After 25 calls below the hold, each further call lowers it by 0.02, never under 0.
        if (v >= hold) { hold = v; holdAge = 0 } else if (++holdAge > 25) hold = (hold - 0.02f).coerceAtLeast(0f)
        invalidate()
    }
    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat(); val w = width.toFloat(); r.set(0f, 0f, w, h)
        canvas.drawRoundRect(r, h / 2, h / 2, bg)
        if (level > 0.001f) {
            fg.color = when { level > 0.95f -> Ui.col(context, R.color.danger); level > 0.8f -> Ui.col(context, R.color.warn); else -> Ui.col(context, R.color.teal) }
            r.set(0f, 0f, w * level, h); canvas.drawRoundRect(r, h / 2, h / 2, fg)
        }
        // The 3 px marker is centred at least 2 px inside each edge so it stays within the view.
        if (hold > 0.01f) canvas.drawRect((hold * w).coerceIn(2f, w - 2f) - 1.5f, 0f, (hold * w).coerceIn(2f, w - 2f) + 1.5f, h, holdPaint)
    }
}
