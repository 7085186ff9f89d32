/*
 * Draws a bar per band from the latest levels over three horizontal grid lines, plus a thin marker
 * at each band's held peak. Callers pass new levels to update, which keeps that array, updates
 * per-band peaks and their ages, and requests a redraw. onDraw then reads levels and holds
 * together, so both arrays must stay the same length.
 */
package tech.ellavan.audiomaster.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import tech.ellavan.audiomaster.R

/**
 * Displays the live loudness spectrum with a peak-hold marker per band.
 */
class SpectrumView(c: Context) : View(c) {
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f }
    private val holdPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var levels = FloatArray(0)
    private var holds = FloatArray(0)
    private var holdAge = IntArray(0)
    private val holdDecay = 0.012f

    init {
        layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(c, 160)).apply {
            topMargin = Ui.dp(c, 10)
        }
        gridPaint.color = Ui.col(c, R.color.line)
        holdPaint.color = Ui.col(c, R.color.text_muted)
    }

    /** Spektrum-Update kommt als FloatArray im 0..1-Bereich. */
    fun update(v: FloatArray) {
        levels = v
        // A new band count replaces both hold arrays, which clears all earlier peaks so their
        // indices match v again.
        if (holds.size != v.size) { holds = FloatArray(v.size); holdAge = IntArray(v.size) }
        for (i in v.indices) {
            if (v[i] >= holds[i]) { holds[i] = v[i]; holdAge[i] = 0 }
            else {
                // A peak stays put for 12 updates below it, then drops 0.012 per update. For
                // example, it goes from 0.5 to 0.488 on the 13th update and never falls below 0.
                holdAge[i]++
                if (holdAge[i] > 12) holds[i] = (holds[i] - holdDecay).coerceAtLeast(0f)
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val rows = listOf(0.77f, 0.54f, 0.31f)
        for (row in rows) {
            val y = h * (1f - row)
            canvas.drawLine(0f, y, w, y, gridPaint)
        }
        if (levels.isEmpty()) return
        val n = levels.size
        val gap = Ui.dp(context, 2).toFloat()
        // The n-1 gaps are taken from the width first: with w=300, n=10 and a gap of 4 px,
        // bw=26.4.
        val bw = (w - gap * (n - 1)) / n
        for (i in 0 until n) {
            val v = levels[i].coerceIn(0f, 1f)
            val x = i * (bw + gap)
            barPaint.color = when {
                v > 0.92f -> Ui.col(context, R.color.danger)
                v > 0.78f -> Ui.col(context, R.color.warn)
                else -> Ui.col(context, R.color.accent)
            }
            // Heights scale by h-2, so a level of 1 stops 2 px below the top.
            rect.set(x, h - (h - 2f) * v, x + bw, h)
            canvas.drawRoundRect(rect, 2f, 2f, barPaint)
            val hv = holds[i].coerceIn(0f, 1f)
            // A hold at or below 0.02 draws no marker.
            if (hv > 0.02f) {
                val hy = h - (h - 2f) * hv
                canvas.drawRect(x, hy - 1.5f, x + bw, hy + 1.5f, holdPaint)
            }
        }
    }
}
