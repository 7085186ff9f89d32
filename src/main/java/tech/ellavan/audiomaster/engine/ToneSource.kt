/*
 * Generates a test signal on the source's own thread and emits it in FRAMES-frame stereo blocks
 * paced against the wall clock. The signal is a sine at freq, an exponential sweep or pink noise,
 * and mode is checked again for each block. Phase, sweep frequency and filter state persist across
 * blocks, so the waveform stays continuous. waitForRoom holds production back while the ring is
 * over its limit, and the class paces itself rather than following a device, which is why isClock
 * is false.
 */
package tech.ellavan.audiomaster.engine

import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

class ToneSource(
    id: String, label: String,
    var freq: Double = 1000.0,
    var mode: Int = TONE,
) : Source(id, label, KIND) {
    override val isClock = false
    private var phase = 0.0
    private var sweepHz = 40.0
    private val pink = FloatArray(7)
    private val rnd = Random()

    override fun run() {
        status = "running"
        var next = System.nanoTime()
        while (running) {
            waitForRoom()   // wait while the ring is full
            if (!running) break
            // Computed in Long, so FRAMES times a billion cannot overflow Int.
            val nsPerBlock = FRAMES * 1_000_000_000L / SR          // 10 ms blocks
            val out = FloatArray(FRAMES * 2)
            when {
                // Any mode other than PINK or SWEEP, including TONE and unknown values, plays the
                // sine.
                mode != PINK && mode != SWEEP -> {
                    val amp = 0.25
                    val inc = 2.0 * PI * freq / SR
                    for (i in 0 until FRAMES) {
                        phase += inc
                        // Wrapping keeps phase small, so sin keeps its precision over long runs.
                        if (phase > 2.0 * PI) phase -= 2.0 * PI
                        val s = (sin(phase) * amp).toFloat()
                        out[i * 2] = s; out[i * 2 + 1] = s
                    }
                }
                mode == SWEEP -> {               // log chirp 40 Hz -> 16 kHz, then restarts
                    val amp = 0.25
                    for (i in 0 until FRAMES) {
                        phase += 2.0 * PI * sweepHz / SR
                        // At 1.00002 per sample, the 400-fold rise from 40 Hz to 16 kHz takes
                        // about ln(400)/ln(1.00002), roughly 300,000 samples, before it restarts.
                        sweepHz *= 1.00002        // exponential rise per sample
                        if (sweepHz > 16000.0) sweepHz = 40.0
                        val s = (sin(phase) * amp).toFloat()
                        out[i * 2] = s; out[i * 2 + 1] = s
                    }
                }
                else -> {                         // PINK
                    for (i in 0 until FRAMES) {
                        val w = rnd.nextFloat() * 2f - 1f   // white noise through a pink filter
                        pink[0] = 0.99886f * pink[0] + w * 0.0555179f
                        pink[1] = 0.99332f * pink[1] + w * 0.0750759f
                        pink[2] = 0.96900f * pink[2] + w * 0.1538520f
                        pink[3] = 0.86650f * pink[3] + w * 0.3104856f
                        pink[4] = 0.55000f * pink[4] + w * 0.5329522f
                        pink[5] = -0.7616f * pink[5] - w * 0.0168980f
                        val s = (pink[0] + pink[1] + pink[2] + pink[3] + pink[4] +
                                 pink[5] + pink[6] + w * 0.5362f) * 0.09f
                        // pink[6] stores this sample's scaled input, so it joins the sum on the
                        // next sample.
                        pink[6] = w * 0.115926f
                        out[i * 2] = s; out[i * 2 + 1] = s
                    }
                }
            }
            emit(out)
            next += nsPerBlock            // absolute clock — sleep error never accumulates
            // A non-positive wait means the block is late. The schedule then restarts from now
            // instead of emitting a burst of blocks to catch up.
            val wait = next - System.nanoTime()
            if (wait > 0) try {
                // The wait is split into whole milliseconds and leftover nanoseconds. An
                // interrupt, such as the one stop() sends, ends the loop.
                Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            } catch (e: InterruptedException) {
                break
            } else next = System.nanoTime()
        }
        status = "stopped"
    }

    companion object {
        const val KIND = "tone"
        const val TONE = 0
        const val PINK = 1
        const val SWEEP = 2
    }
}
