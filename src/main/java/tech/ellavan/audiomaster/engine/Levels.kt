package tech.ellavan.audiomaster.engine

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

/** Lock-free peak/RMS probe. */
class Levels {
    @Volatile var peakDb = -100f
    @Volatile var rmsDb = -100f
    fun feed(b: FloatArray) {
        var peak = 0f; var s = 0.0
        for (v in b) { val a = abs(v); if (a > peak) peak = a; s += v * v }
        val rms = sqrt(s / b.size).toFloat()
        // Each field is written separately, so a reader may pair this peak with the previous
        // block's RMS.
        peakDb = db(peak); rmsDb = db(rms)
    }
    /**
     * 20·log10(v), clamped to −100 at or below 1e-6 (−120 dB); 0.5 gives about −6.0 dB.
     */
    private fun db(v: Float) = if (v <= 1e-6f) -100f else (20 * ln(v.toDouble()) / ln(10.0)).toFloat()
}
