/*
 * Checks the engine's plain building blocks without any UI: the block ring, decibel conversions
 * and the peak meter, per-route Patch processing, the Resampler, findOffset, the EqBank equaliser
 * and the WAV header. Every case feeds small hand-built arrays and checks exact or tightly bounded
 * results, so each assertion pins one rule the running engine depends on. Blocks are interleaved
 * stereo, FRAMES frames or FRAMES * 2 floats, at 48 kHz; a 10 ms delay filling exactly one block
 * makes FRAMES 480.
 */
package tech.ellavan.audiomaster

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.ellavan.audiomaster.engine.EqBank
import tech.ellavan.audiomaster.engine.FRAMES
import tech.ellavan.audiomaster.engine.FileSink
import tech.ellavan.audiomaster.engine.Patch
import tech.ellavan.audiomaster.engine.Resampler
import tech.ellavan.audiomaster.engine.findOffset
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** The rules the engine's jobs rest on, on plain blocks of samples. */
class EngineRulesTest {

    @Test fun ringDropsTheOldestWhenFullAndCountsStarvation() {
        // A ring of two slots: the third push drops a, the oldest, and counts it in dropped.
        val r = BlockRing(2)
        val (a, b, c) = listOf(1f, 2f, 3f).map { FloatArray(1) { _ -> it } }
        r.push(a); r.push(b); r.push(c)
        assertEquals(1L, r.dropped)
        assertSame(b, r.pop()); assertSame(c, r.pop()); assertNull(r.pop())
        // An empty pop() returns null without counting starvation; only a popWait() that times out
        // does.
        assertEquals(0L, r.starved)
        assertNull(r.popWait(20))
        assertEquals(1L, r.starved)
        Thread { Thread.sleep(30); r.push(a) }.start()
        // A block pushed 30 ms into the wait is returned, and a wait that does get data leaves
        // starved unchanged.
        assertSame(a, r.popWait(5000))
        assertEquals(1L, r.starved)
    }

    @Test fun decibelsAndPeaksHoldAtTheirEdges() {
        assertEquals(1f, dbToLin(0f), 1e-6f)
        // -6.0206 dB is 20·log10(0.5), so it maps to half amplitude.
        assertEquals(0.5f, dbToLin(-6.0206f), 1e-4f)
        // Silence has no finite dB value; linToDb floors it at -100.
        assertEquals(-100f, linToDb(0f))
        assertEquals(0f, linToDb(1f), 1e-6f)
        assertEquals(-6.0206f, linToDb(0.5f), 1e-3f)
        val m = PeakMeter()
        m.feed(floatArrayOf(0.1f, -0.5f))
        assertEquals(0.5f, m.peak)
        m.feed(FloatArray(4))
        assertTrue(m.peak in 0.3f..0.49f)    // falls, but the recent peak still shows
        // A louder sample replaces the decaying peak at once.
        m.feed(floatArrayOf(0.8f))
        assertEquals(0.8f, m.peak)
        m.reset()
        assertEquals(0f, m.peak)
    }

    @Test fun patchModesPolarityAndSumming() {
        // Every frame holds 0.4 on the left and 0.2 on the right, so MONO and the single-ear modes
        // carry their average, 0.3.
        val src = FloatArray(FRAMES * 2) { if (it % 2 == 0) 0.4f else 0.2f }
        val expected = mapOf(
            Patch.STEREO to (0.4f to 0.2f), Patch.MONO to (0.3f to 0.3f), Patch.LEFT_TO_BOTH to (0.4f to 0.4f),
            Patch.RIGHT_TO_BOTH to (0.2f to 0.2f), Patch.SWAP to (0.2f to 0.4f),
            Patch.ONLY_LEFT_EAR to (0.3f to 0f), Patch.ONLY_RIGHT_EAR to (0f to 0.3f))
        for ((mode, lr) in expected) {
            val out = FloatArray(FRAMES * 2)
            Patch(mode = mode).process(src, out)
            assertEquals("mode $mode L", lr.first, out[2 * 7], 1e-6f)
            assertEquals("mode $mode R", lr.second, out[2 * 7 + 1], 1e-6f)
        }
        val out = FloatArray(FRAMES * 2)
        // process() adds into out rather than overwriting it. The inverted feed writes -0.4 and
        // -0.2, then the -6 dB feed adds 0.2 and 0.1, which leaves -0.2 and -0.1.
        Patch(invert = true).process(src, out)
        Patch(gainDb = -6.0206f).process(src, out)
        assertEquals(-0.2f, out[0], 1e-4f)
        assertEquals(-0.1f, out[1], 1e-4f)
    }

    @Test fun patchDelayCarriesAudioIntoLaterBlocks() {
        val p = Patch(delayMs = 10)               // 480 frames: exactly one block
        val ramp = FloatArray(FRAMES * 2) { it / 1000f }
        val first = FloatArray(FRAMES * 2).also { p.process(ramp, it) }
        val second = FloatArray(FRAMES * 2).also { p.process(FloatArray(FRAMES * 2), it) }
        // The whole ramp is held back one block: the first output is silent and the second is the
        // ramp unchanged.
        assertArrayEquals(FloatArray(FRAMES * 2), first, 0f)
        assertArrayEquals(ramp, second, 0f)
        // With the delay at zero the next block passes straight through.
        p.delayMs = 0
        val now = FloatArray(FRAMES * 2).also { p.process(ramp, it) }
        assertArrayEquals(ramp, now, 0f)
    }

    @Test fun resamplerIsSeamlessAcrossFeeds() {
        // 8820 mono samples, 0.2 s at 44.1 kHz, fed once whole and once in 777-sample pieces.
        val input = ShortArray(44100 / 5) { (10000 * sin(it / 20.0)).toInt().toShort() }
        val whole = mutableListOf<Float>()
        Resampler(44100, 1).feed(input) { whole += it.toList() }
        val pieces = mutableListOf<Float>()
        val rs = Resampler(44100, 1)
        input.toList().chunked(777).forEach { rs.feed(it.toShortArray()) { b -> pieces += b.toList() } }
        // Pieces must give the same output as one feed, so the resampler carries its position and
        // history between feed calls.
        assertEquals(whole.size, pieces.size)
        assertArrayEquals(whole.toFloatArray(), pieces.toFloatArray(), 1e-4f)
        // 0.2 s is 9600 frames, 20 blocks of 480; the last block is only partly filled and is not
        // emitted, which gives 19.
        assertEquals(9600 / FRAMES - 1, whole.size / (FRAMES * 2))   // 0.2 s at 48 kHz, less the unfilled tail
        assertEquals(whole[0], whole[1])                             // mono lands on both channels
        var blocks = 0
        val fast = Resampler(192000, 2)                              // 4 input frames a step can pass a feed's end
        repeat(4) { fast.feed(ShortArray(999 * 2)) { blocks++ } }
        // Four feeds of 999 stereo frames at 192 kHz give 3996 input frames, which become 999
        // frames at 48 kHz: two full blocks.
        assertEquals(3996 / 4 / FRAMES, blocks)
    }

    @Test fun findOffsetLocatesTheNeedleAndRejectsSilenceAndInversion() {
        val rnd = java.util.Random(7)
        // Seed 7 keeps the needle identical on every run.
        val needle = FloatArray(64) { rnd.nextFloat() - 0.5f }
        val hay = FloatArray(1000).also { needle.copyInto(it, 300) }
        assertEquals(300, findOffset(hay, needle))
        // An all-zero needle, a phase-inverted copy and a haystack shorter than the needle each
        // yield -1.
        assertEquals(-1, findOffset(hay, FloatArray(64)))
        assertEquals(-1, findOffset(FloatArray(1000).also { h -> needle.forEachIndexed { i, v -> h[300 + i] = -v } }, needle))
        assertEquals(-1, findOffset(FloatArray(10), needle))
    }

    @Test fun equaliserClampsBandsAndLeavesFlatAudioAlone() {
        val eq = EqBank().apply { enabled = true }
        // 20 dB is clamped to the band's 12 dB limit.
        eq.setBand(0, 20f)
        assertEquals(12f, eq.gains[0])
        // A 0.01 dB band counts as flat, and a flat bank leaves the block bit-for-bit unchanged
        // even while enabled.
        eq.setBand(0, 0.01f)
        assertTrue(eq.isFlat())
        val block = FloatArray(FRAMES * 2) { sin(it / 7.0).toFloat() }
        val copy = block.copyOf()
        eq.process(block)
        assertArrayEquals(copy, block, 0f)
    }

    @Test fun equaliserBandGivesItsGainAtItsFrequency() {
        val eq = EqBank().apply { enabled = true; setBand(5, 6f) }     // +6 dB at 1 kHz
        // One second of a 0.1-amplitude 1 kHz sine, the same on both channels. Only the second
        // half is measured, once the filter has settled; the expected peak is 0.1·10^(6/20) ≈
        // 0.1995.
        val block = FloatArray(48000 * 2) { (0.1 * sin(2 * Math.PI * 1000 * (it / 2) / 48000)).toFloat() }
        eq.process(block)
        val settled = block.copyOfRange(block.size / 2, block.size).maxOf { kotlin.math.abs(it) }
        assertEquals(0.1f * dbToLin(6f), settled, 0.002f)
    }

    @Test fun wavHeaderCountsTheData() {
        val h = ByteBuffer.wrap(FileSink.wavHeader(1000)).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size at byte 4 is the data plus 36 header bytes, 1036 here. Byte 28 holds the
        // byte rate, 48000 × 2 channels × 2 bytes = 192000, and byte 40 holds the data size.
        assertEquals(1036, h.getInt(4))
        assertEquals(192000, h.getInt(28))
        assertEquals(1000, h.getInt(40))
        // A negative length writes Int.MAX_VALUE into the data size field.
        assertEquals(Int.MAX_VALUE, ByteBuffer.wrap(FileSink.wavHeader(-1)).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
    }
}
