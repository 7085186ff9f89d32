/*
 * Applies one input's gain, polarity, optional delay and channel routing to a stereo block, and
 * adds the result onto a shared output block so several patches can mix into it. process() works
 * out the linear gain, then either passes frames straight through or sends them through a circular
 * delay buffer. That buffer is allocated on first use and dropped once the delay returns to zero.
 * accumulate() applies the channel mode and does the adding. The public settings are read afresh
 * on each process() call, and toJson()/load() persist them.
 */
package tech.ellavan.audiomaster.engine

import org.json.JSONObject
import tech.ellavan.audiomaster.dbToLin

/**
 * One input's channel patching + trim + delay. Multiply-accumulate target:
 * out(L,R) accumulates processed audio so several patches sum onto one output.
 */
class Patch(
    var enabled: Boolean = true,
    var gainDb: Float = 0f,
    var delayMs: Int = 0,
    var mode: Int = STEREO,
    var invert: Boolean = false,
) {
    companion object {
        const val STEREO = 0
        const val MONO = 1
        const val LEFT_TO_BOTH = 2
        const val RIGHT_TO_BOTH = 3
        const val SWAP = 4
        const val ONLY_LEFT_EAR = 5
        const val ONLY_RIGHT_EAR = 6
        val MODE_NAMES = arrayOf(
            "Stereo", "Mono fold", "Left ch → both",
            "Right ch → both", "Swap L/R", "→ left ear only", "→ right ear only",
        )
    }

    /**
     * Interleaved L/R ring buffer holding capFrames frames; null while no delay is in use.
     */
    private var delayBuf: FloatArray? = null
    private var capFrames = 0
    /**
     * Frame slot where the next block's first frame is written; advances by FRAMES per block,
     * wrapping at capFrames.
     */
    private var writePos = 0

    private fun ensureDelay(): FloatArray {
        var buf = delayBuf
        if (buf == null) {
            // About 0.5 s of delay plus one block of headroom.
            capFrames = 24482
            buf = FloatArray(capFrames * 2)
            delayBuf = buf
            writePos = 0
        }
        return buf
    }

    fun releaseDelay() {
        delayBuf = null
        capFrames = 0
        writePos = 0
    }

    /** Processes one block (FRAMES stereo frames) and ACCUMULATES into out. */
    fun process(src: FloatArray, out: FloatArray) {
        val g = dbToLin(gainDb) * (if (invert) -1f else 1f)
        // The Long product keeps large delayMs from overflowing Int; e.g. 10 ms at a rate of 48000
        // gives 480 frames, while a negative delayMs takes the undelayed path.
        val delayFrames = (delayMs.toLong() * SR / 1000L).toInt()
        if (delayFrames <= 0) {
            // Release a stale delay buffer if any.
            if (delayBuf != null) releaseDelay()
            for (f in 0 until FRAMES) {
                val l = src[2 * f]
                val r = src[2 * f + 1]
                accumulate(out, f, l, r, g)
            }
            return
        }
        val buf = ensureDelay()
        // Clamp delay to capacity headroom.
        val d = delayFrames.coerceAtMost(capFrames - FRAMES - 1)
        for (f in 0 until FRAMES) {
            val wi = ((writePos + f) % capFrames)
            buf[2 * wi] = src[2 * f]
            buf[2 * wi + 1] = src[2 * f + 1]
            // Reads d frames behind the frame just written; adding capFrames keeps the operand
            // non-negative, since Kotlin's % keeps the sign. Until the ring has filled, reads hit
            // zeros from allocation, so the first d frames out are silent.
            val ri = (wi - d + capFrames) % capFrames
            accumulate(out, f, buf[2 * ri], buf[2 * ri + 1], g)
        }
        writePos = (writePos + FRAMES) % capFrames
    }

    private fun accumulate(out: FloatArray, f: Int, srcL: Float, srcR: Float, g: Float) {
        var l = srcL
        var r = srcR
        // STEREO and any unknown mode value fall through unchanged.
        when (mode) {
            MONO -> {
                val m = (l + r) * 0.5f
                l = m; r = m
            }
            LEFT_TO_BOTH -> r = l
            RIGHT_TO_BOTH -> l = r
            SWAP -> { val tmp = l; l = r; r = tmp }
            // Mono fold onto one ear, the other carries nothing.
            ONLY_LEFT_EAR -> { val m = (l + r) * 0.5f; l = m; r = 0f }
            ONLY_RIGHT_EAR -> { val m = (l + r) * 0.5f; l = 0f; r = m }
        }
        // Adds rather than assigns: out must already hold the running sum, and this class never
        // clears it.
        out[2 * f] += l * g
        out[2 * f + 1] += r * g
    }

    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("gainDb", gainDb.toDouble())
        .put("delayMs", delayMs)
        .put("mode", mode)
        .put("invert", invert)

    fun load(o: JSONObject) {
        enabled = o.optBoolean("enabled", true)
        gainDb = o.optDouble("gainDb", 0.0).toFloat()
        delayMs = o.optInt("delayMs", 0)
        // The mode is not range-checked; an unknown value behaves as stereo in accumulate().
        mode = o.optInt("mode", STEREO)
        invert = o.optBoolean("invert", false)
    }
}
