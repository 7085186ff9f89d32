package tech.ellavan.audiomaster.engine

import java.io.IOException
import tech.ellavan.audiomaster.BlockRing
import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.PeakMeter
import tech.ellavan.audiomaster.dbToLin

/**
 * One playback target: a ring of blocks, a gain, an EQ and meters.
 *
 * Subclasses implement [run].
 */
abstract class Sink(val id: String, var label: String, val kind: String) {
    @Volatile var gainDb: Float = 0f
    @Volatile var muted: Boolean = false
    /**
     * Only this class and its subclasses change this flag. The worker clears it when run ends,
     * even after an error.
     */
    @Volatile var running = false
        protected set
    private var thread: Thread? = null

    /** Blocks waiting to be played by this sink. */
    val ring = BlockRing(48)

    val meter = PeakMeter()

    /** Per-sink EQ. */
    val eq = EqBank()

    /** Live loudness, fed as blocks are taken. */
    val levels = Levels()

    @Volatile var status: String = "stopped"

    fun start() {
        // Calling start while already running does nothing.
        if (running) return
        // The worker of an earlier stop() ends first, so it cannot clear the new worker's flag.
        thread?.join()
        running = true
        status = "starting"
        val t = Thread({
            try {
                run()
            } catch (e: Throwable) {
                Elog.e("sink/$id", "died: $e"); status = "error: ${e.message}"
            }
            running = false
        }, "sink-$id")
        t.priority = Thread.MAX_PRIORITY
        thread = t
        t.start()
    }

    open fun stop() {
        running = false
        // The interrupt wakes a blocked ring wait or write so the worker can exit.
        thread?.interrupt()
        ring.clear()
        meter.reset()
        status = "stopped"
    }

    /** Pull one block and apply this sink's gain + EQ + meter. Uses silence if the ring is dry. */
    protected fun take(): FloatArray {
        // An empty ring yields a fresh zero block, so output keeps its timing.
        val block = ring.popWait(60) ?: FloatArray(FRAMES * 2)
        // Muting only zeroes the gain. EQ, meters and the analyser still see the (silent) block.
        val g = if (muted) 0f else dbToLin(gainDb)
        // Unity gain skips the multiply. Otherwise the gain is applied in place on the popped
        // block.
        if (g != 1f) for (i in block.indices) block[i] *= g
        eq.process(block)
        meter.feed(block)
        levels.feed(block)
        if (Engine.analyseTarget == id) Engine.analyser.feed(block)
        return block
    }

    protected fun toPcm16(b: FloatArray): ByteArray {
        val out = ByteArray(b.size * 2)
        var o = 0
        for (v in b) {
            // Samples outside ±1.0 clip to the 16-bit range. Bytes are written low byte first
            // (little-endian); 1.0f becomes 32767, written as 0xFF, 0x7F.
            var s = (v * 32767f).toInt()
            if (s > 32767) s = 32767
            if (s < -32768) s = -32768
            out[o++] = (s and 0xFF).toByte()
            out[o++] = ((s shr 8) and 0xFF).toByte()
        }
        return out
    }

    @Throws(IOException::class, InterruptedException::class)
    abstract fun run()
}
