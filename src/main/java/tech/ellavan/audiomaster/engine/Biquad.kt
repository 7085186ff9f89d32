package tech.ellavan.audiomaster.engine

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Filtrul de egalizare: un peaking EQ după formula din Audio-EQ-Cookbook.
 * Coeficienții se calculează doar când se schimbă banda, nu la fiecare sample.
 */
class Biquad {
    private var b0 = 1f
    private var b1 = 0f
    private var b2 = 0f
    private var a1 = 0f
    private var a2 = 0f

    // stânga, dreapta: starea fiecărui canal separat, altfel canalele s-ar amesteca
    private val x1 = FloatArray(2); private val x2 = FloatArray(2)
    private val y1 = FloatArray(2); private val y2 = FloatArray(2)

    @Volatile
    var bypass = true
        private set

    /** Sub 0.05 dB filtrul e ocolit; peste, amplifică sau taie în jurul lui freq (48 kHz). */
    fun peaking(freq: Float, gainDb: Float, q: Float) {
        if (abs(gainDb) < 0.05f) {
            bypass = true
            return
        }
        bypass = false
        // a is the square root of the linear gain, e.g. +6 dB gives a ≈ 1.413 (1.413² ≈ 1.995).
        val a = 10.0.pow(gainDb / 40.0).toFloat()
        // The sample rate is fixed at 48 kHz to match the AudioTrack. 1000 Hz gives w0 =
        // 2π·1000/48000 ≈ 0.131 rad.
        val w0 = (2.0 * Math.PI * freq / SR).toFloat().toDouble()
        val alpha = (sin(w0) / (2.0 * q)).toFloat()
        val cos = cos(w0).toFloat()

        // Every coefficient is divided by a0, so sample() can run the recurrence with a0 = 1.
        val a0 = 1f + alpha / a
        b0 = (1f + alpha * a) / a0
        b1 = (-2f * cos) / a0
        b2 = (1f - alpha * a) / a0
        a1 = (-2f * cos) / a0
        a2 = (1f - alpha / a) / a0
    }

    fun reset() {
        for (c in 0..1) {
            x1[c] = 0f; x2[c] = 0f; y1[c] = 0f; y2[c] = 0f
        }
    }

    /** ch: 0 = stânga, 1 = dreapta */
    fun sample(x: Float, ch: Int): Float {
        val y = b0 * x + b1 * x1[ch] + b2 * x2[ch] - a1 * y1[ch] - a2 * y2[ch]
        x2[ch] = x1[ch]
        x1[ch] = x
        y2[ch] = y1[ch]
        y1[ch] = y
        return y
    }
}
