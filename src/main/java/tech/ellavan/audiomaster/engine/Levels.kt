/*
 * Computes the peak and RMS of each fed block and stores both in decibels in volatile fields that
 * other threads can read.
 */
package tech.ellavan.audiomaster.engine

import tech.ellavan.audiomaster.linToDb
import kotlin.math.abs
import kotlin.math.sqrt

/** Lock-free peak/RMS probe. */
class Levels {
    @Volatile var peakDb = -100f
    @Volatile var rmsDb = -100f
    fun feed(b: FloatArray) {
        var peak = 0f; var s = 0.0
        for (v in b) { val a = abs(v); if (a > peak) peak = a; s += v * v }
        val rms = sqrt(s / b.size).toFloat()
        peakDb = linToDb(peak); rmsDb = linToDb(rms)
    }
}
