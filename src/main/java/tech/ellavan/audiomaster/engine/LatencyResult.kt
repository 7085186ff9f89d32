/*
 * Outcome of one latency measurement, with success flag, delay, confidence label and message.
 */
package tech.ellavan.audiomaster.engine

data class LatencyResult(
    val ok: Boolean,
    val roundTripMs: Float,
    val confidence: String,
    val detail: String
)
