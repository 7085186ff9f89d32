/*
 * Slides the needle across the haystack and returns the lag whose normalized correlation is
 * highest, or -1 if the best score stays below minScore.
 */
package tech.ellavan.audiomaster.engine

import kotlin.math.sqrt

/** Corelație încrucișată normalizată, găsește cel mai bun lag. */
fun findOffset(haystack: FloatArray, needle: FloatArray, minScore: Float = 0.35f): Int {
    if (needle.isEmpty() || haystack.size < needle.size) return -1
    var eN = 0.0
    for (v in needle) eN += v * v
    if (eN < 1e-9) return -1

    var best = -1
    var bestScore = 0.0
    for (lag in 0..(haystack.size - needle.size)) {
        var dot = 0.0
        var eH = 0.0
        for (i in needle.indices) {
            val h = haystack[lag + i]
            dot += h * needle[i]
            eH += h * h
        }
        // Silent haystack windows are skipped, so a stretch of zeros cannot win through a
        // near-zero denominator.
        if (eH <= 1e-9) continue
        val s = dot / sqrt(eH * eN)
        if (s > bestScore) {
            bestScore = s; best = lag
        }
    }
    return if (bestScore >= minScore) best else -1
}
