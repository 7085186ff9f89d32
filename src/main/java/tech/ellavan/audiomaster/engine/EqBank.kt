package tech.ellavan.audiomaster.engine

/** 10 benzi de egalizare, câte una pe octavă. */
class EqBank {

    companion object {
        const val MAX_DB = 12f

        val FREQS = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
        val LABELS = arrayOf("31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

        const val Q = 1.1f // ~1 octavă
    }

    /**
     * Writing here directly has no effect on the filters until recompute() runs.
     */
    val gains = FloatArray(FREQS.size) { 0f } // dB, ce mânuiește utilizatorul
    private val filters = Array(FREQS.size) { Biquad() }

    @Volatile
    var enabled = false

    // true dacă măcar o bandă e activă, ca isFlat() să fie O(1). recompute()
    // o scrie, process() o citește.
    @Volatile
    private var anyActive = false

    init {
        recompute()
    }

    fun setBand(i: Int, db: Float) {
        // Clamped to ±12 dB before the coefficients are computed.
        gains[i] = db.coerceIn(-MAX_DB, MAX_DB)
        recompute()
    }

    fun flat() {
        for (i in gains.indices) gains[i] = 0f
        recompute()
    }

    fun recompute() {
        var active = false
        for (i in FREQS.indices) {
            filters[i].peaking(FREQS[i], gains[i], Q)
            if (!filters[i].bypass) active = true
        }
        // toate benzile pe 0 = niciun filtru activ, semnalul trece neatins
        anyActive = active
    }

    fun isFlat(): Boolean = !anyActive

    /** stereo interleaved, in loc */
    fun process(buf: FloatArray) {
        // When skipped, the filter history is not advanced either.
        if (!enabled || !anyActive) return
        // filtru cu filtru, pe tot cadrul
        for (f in filters) {
            if (f.bypass) continue
            var i = 0
            // buf must hold whole stereo frames; an odd length would index past the end.
            while (i < buf.size) {
                buf[i] = f.sample(buf[i], 0)
                buf[i + 1] = f.sample(buf[i + 1], 1)
                i += 2
            }
        }
    }

    fun reset() {
        for (f in filters) f.reset()
    }
}
