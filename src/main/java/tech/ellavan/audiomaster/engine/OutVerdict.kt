package tech.ellavan.audiomaster.engine

/**
 * Routing verdict for an output device: what was requested, what was
 * actually reported, and whether the request was accepted.
 */
data class OutVerdict(
    val deviceId: Int,
    val requested: String,
    val actual: String,
    val toneHz: Int,
    val accepted: Boolean,
    /** True if the tone went out in communication-stream mode. */
    val viaCommunication: Boolean,
)
