package tech.ellavan.audiomaster

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/**
 * The linear peak of the recent blocks. A louder block sets it at once; a quieter one lets it fall
 * by [FALL] per block, so a meter read on the slower UI tick still sees the peaks in between.
 */
class PeakMeter {
    @Volatile var peak = 0f
        private set

    fun feed(block: FloatArray) {
        var p = 0f
        for (v in block) { val a = abs(v); if (a > p) p = a }
        peak = maxOf(p, peak * FALL)
    }

    fun reset() { peak = 0f }

    private companion object { const val FALL = 0.9f }
}

fun dbToLin(db: Float): Float = 10f.pow(db / 20f)

/**
 * 20·log10(lin), clamped to −100 at or below 1e-6 (−120 dB), so silence is never −∞; 0.5 gives
 * about −6.0 dB. Levels and the meters share it.
 */
fun linToDb(lin: Float): Float = if (lin <= 1e-6f) -100f else (20 * ln(lin.toDouble()) / ln(10.0)).toFloat()
