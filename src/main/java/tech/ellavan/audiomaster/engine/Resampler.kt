package tech.ellavan.audiomaster.engine

/**
 * Any-rate → 48 kHz resampler (linear interpolation with inter-block carry).
 * Fractional position persists across feed() calls so there are no seams at
 * block boundaries (consecutive blocks equal one long resample).
 */
internal class Resampler(private val srcRate: Int, private val srcCh: Int) {
    /**
     * Input frames consumed per output frame. With SR = 48000, a 44100 source gives 0.91875.
     */
    private val ratio = srcRate.toDouble() / SR
    private var pos = 0.0                  // fractional input position for next output
    private var tail = FloatArray(0)       // last input frame of previous block (stereo interleaved)
    private val out = FloatArray(FRAMES * 2)
    private var outN = 0                   // valid samples in out

    /** Feeds raw interleaved PCM (length = frames × srcCh); emits 480-stereo blocks into sink. */
    fun feed(shorts: ShortArray, sink: (FloatArray) -> Unit) {
        // A trailing partial frame, when size is not a multiple of srcCh, is ignored.
        val inFrames = shorts.size / srcCh
        val st = FloatArray(inFrames * 2)
        for (f in 0 until inFrames) {
            if (srcCh >= 2) {
                st[2 * f] = shorts[f * srcCh] / 32768f
                st[2 * f + 1] = shorts[f * srcCh + 1] / 32768f
            } else {
                val v = shorts[f] / 32768f
                st[2 * f] = v; st[2 * f + 1] = v
            }
        }
        // Carried frames come first, so pos indexes into tail + st.
        val work = if (tail.isEmpty()) st else tail + st
        val n = work.size / 2
        // Emit output frames while we have both neighbours available.
        while (true) {
            val i = pos.toInt()
            if (i + 1 >= n) break
            val frac = (pos - i).toFloat()
            // Interleaved L,R output samples.
            out[outN++] = work[2 * i] * (1 - frac) + work[2 * (i + 1)] * frac
            out[outN++] = work[2 * i + 1] * (1 - frac) + work[2 * (i + 1) + 1] * frac
            if (outN == FRAMES * 2) {
                // The out buffer is reused across blocks, so the sink must get a copy.
                sink(out.copyOf())            // sink gets its own copy
                outN = 0
            }
            pos += ratio
        }
        // Carry the last consumed input frame so interpolation continues seamlessly. Above 2:1 the
        // position can pass the end of this input; then nothing is carried and pos keeps the rest.
        val keepFrom = minOf(pos.toInt(), n)
        tail = work.copyOfRange(keepFrom * 2, work.size)
        pos -= keepFrom
    }
}
