/*
 * Turns the stereo float stream into per-band display levels. feed downmixes each frame to mono
 * into buf, and each time fftSize samples have gathered, analyse windows them, runs Fft.transform
 * and maps the strongest bin of each log-spaced band to a 0..1 value in levels. Successive
 * analyses overlap by half, so with the default 1024 a new one runs every 512 input frames. feed
 * is synchronized, so callers on different threads never interleave inside one buffer.
 */
package tech.ellavan.audiomaster.engine

import kotlin.math.ln
import kotlin.math.sqrt

/**
 * FFT spectrum analyser: logarithmically spaced bars from 30 Hz to 18 kHz,
 * each level in [0,1].
 */
class Spectrum(val fftSize: Int = 1024, val bars: Int = 40) {
    private val buf = FloatArray(fftSize)
    private var fill = 0
    private val window = Fft.hann(fftSize)
    private val re = FloatArray(fftSize)
    private val im = FloatArray(fftSize)

    val levels = FloatArray(bars)

    @Synchronized
    fun feed(block: FloatArray) {
        var i = 0
        // The block must hold interleaved left/right pairs, since each step reads two values.
        while (i < block.size) {
            buf[fill++] = (block[i] + block[i + 1]) * 0.5f
            i += 2
            if (fill == fftSize) {
                analyse()
                val half = fftSize / 2
                fill = half
                System.arraycopy(buf, half, buf, 0, half)
            }
        }
    }

    private fun analyse() {
        for (i in 0 until fftSize) { re[i] = buf[i] * window[i]; im[i] = 0f }
        Fft.transform(re, im)
        val nyq = fftSize / 2
        val binHz = SR.toDouble() / fftSize
        val minHz = 30.0
        val maxHz = 18000.0
        val norm = 4.0 / fftSize
        val eps = 1e-7f
        for (i in 0 until bars) {
            val f0 = minHz * Math.pow(maxHz / minHz, i.toDouble() / bars)
            val f1 = minHz * Math.pow(maxHz / minHz, (i + 1.0) / bars)
            val b0 = (f0 / binHz).toInt().coerceIn(1, nyq - 1)
            // A band narrower than one bin, as the lowest ones may be, still gets one bin because
            // b1 is forced above b0.
            val b1 = (f1 / binHz).toInt().coerceIn(b0 + 1, nyq)
            var mx = 0f
            var k = b0
            while (k < b1) {
                val mag = sqrt(re[k] * re[k] + im[k] * im[k])
                if (mag > mx) mx = mag
                k++
            }
            val db = if (mx <= eps) -78f else (20.0 * ln(mx * norm) / ln(10.0)).toFloat()
            // Maps -78 dB..0 dB onto 0..1; for example -39 dB gives 0.5, and anything quieter
            // gives 0.
            val v = ((db + 78f) / 78f).coerceIn(0f, 1f)
            val prev = levels[i]
            // Instant attack, slow fall.
            levels[i] = if (v > prev) v else v * 0.28f + prev * 0.72f
        }
    }

}
