package tech.ellavan.audiomaster.engine

import tech.ellavan.audiomaster.BlockRing
import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.PeakMeter
import tech.ellavan.audiomaster.dbToLin

/** A signal producer. Owns its thread, pushes stereo float blocks into a
 *  BlockRing and feeds a PeakMeter and Levels on the way. */
abstract class Source(val id: String, var label: String, val kind: String) {
    /**
     * Volatile because the producer thread reads it on every block while other threads may change
     * it.
     */
    @Volatile var gainDb = 0f
    @Volatile var running = false
        protected set
    protected var thread: Thread? = null
    val ring = BlockRing(48)
    val meter = PeakMeter()
    val levels = Levels()
    @Volatile var status = "stopped"

    /** Whether this source's block rate is treated as a clock. */
    open val isClock: Boolean = true

    abstract fun run()

    fun start() {
        if (running) return
        // A thread that stop() asked to end may still be in its loop; it ends first, so it can
        // neither produce beside the new one nor clear the new one's flag on its way out.
        thread?.join()
        running = true
        status = "starting"
        thread = Thread({
            try {
                run()
            } catch (t: Throwable) {
                Elog.e("src/$id", "died: $t")
                status = "error: ${t.message}"
            }
            // Cleared on both normal return and failure, so a later start() can launch a fresh
            // thread.
            running = false
        }, "src-$id").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    open fun stop() {
        running = false
        thread?.interrupt()
        // Queued blocks are dropped, so a restart never replays stale audio.
        ring.clear(); meter.reset(); status = "stopped"
    }

    /** Apply gain, feed meter, feed the spectrum tap when this source is
     *  targeted, and push downstream. */
    protected fun emit(block: FloatArray) {
        // At 0 dB the multiply is skipped because it would leave the samples unchanged.
        if (gainDb != 0f) {
            val lin = dbToLin(gainDb)
            for (i in block.indices) block[i] *= lin
        }
        meter.feed(block)
        levels.feed(block)
        // Feed this source's own (post-gain) signal to the single shared analyser
        // while it is the selected target.
        if (Engine.analyseTarget == id) Engine.analyser.feed(block)
        ring.push(block)
    }

    /** Sleep while the ring holds more than 24 blocks, so production follows
     *  the consumer's pace instead of piling up in the ring. */
    protected fun waitForRoom() {
        // 24 is half of the ring's capacity of 48, which leaves headroom for bursts.
        while (running && ring.size() > 24) {
            try {
                Thread.sleep(4)
            } catch (e: InterruptedException) {
                // The interrupt from stop() ends the wait early, and callers then recheck running.
                break
            }
        }
    }
}
