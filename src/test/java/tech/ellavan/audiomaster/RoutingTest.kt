/*
 * Covers the ROUTES and MIXER screens, which set per-route patches and per-output gain, mute and
 * equaliser, and checks that a running engine mixes only routed sources. UI tests click labelled
 * controls and move sliders by raw progress. The gain sliders map progress p to p − 48 dB, so 54
 * gives +6, 42 gives -6, 44 gives -4 and 45 gives -3. The mix test reads each sink's level meter
 * rather than the network.
 */
package tech.ellavan.audiomaster

import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.EqBank
import tech.ellavan.audiomaster.engine.FRAMES
import tech.ellavan.audiomaster.engine.Patch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** ROUTES, MIXER and the mix itself. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    @Before fun clean() = resetAll()

    @Test fun routesScreenSetsEveryPartOfARoute() {
        val act = launch()
        val tone = Engine.addToneSource()
        val a = Engine.addUdpSink("127.0.0.1", freePort())
        val b = Engine.addUdpSink("127.0.0.1", freePort())
        act.click("ROUTES")
        act.click("All outputs")
        assertTrue(Engine.isRouted(tone.id, a.id) && Engine.isRouted(tone.id, b.id))
        // The second switch is the tone's route to b, in the order the outputs were added.
        views(act.window.decorView).filterIsInstance<SwitchCompat>()[1].performClick(); idle()
        assertFalse(Engine.isRouted(tone.id, b.id))
        val p = Engine.patch(tone.id, a.id)
        act.slide("Gain", 54); assertEquals(6f, p.gainDb)
        act.slide("Delay", 120); assertEquals(120, p.delayMs)
        // "Stereo" is the current mode's button; picking SWAP from its list changes the patch.
        act.click("Stereo"); pick(Patch.SWAP); assertEquals(Patch.SWAP, p.mode)
        assertTrue(act.shows("Delaying this feed by 120 ms"))
        act.click("Polarity: normal"); assertTrue(p.invert)
        act.slide("Master", 42); assertEquals(-6f, Engine.masterGainDb)
        act.slide("Out", 44); assertEquals(-4f, a.gainDb)
        act.click("mute"); assertTrue(a.muted)
        assertTrue(act.shows("MUTED"))
        // "None" clears every route, leaving no active routes.
        act.click("None")
        assertEquals(0, Engine.activeRouteCount())
    }

    @Test fun theEngineMixesRoutedSourcesAndSoftLimits() {
        val tone = Engine.addToneSource()           // 0.25 peak, about -12 dBFS
        val routed = Engine.addUdpSink("127.0.0.1", freePort())
        val unrouted = Engine.addUdpSink("127.0.0.1", freePort())
        Engine.setRouted(tone.id, routed.id, true)
        Engine.patch(tone.id, routed.id).gainDb = 6f
        Engine.start()
        try {
            // The 0.25 tone plus 6 dB gives 0.5, about -6.02 dBFS, so the meter should settle
            // within 0.3 dB of -6.04.
            waitFor { abs(routed.levels.peakDb + 6.04f) < 0.3f }
            // A sink with no routes reads the -100 dB floor.
            assertEquals(-100f, unrouted.levels.peakDb)
            assertEquals(0L, Engine.clipBlocks)
            // +6 dB more would reach 0.995: the soft limiter bends it to about 0.93 (-0.67 dB).
            Engine.masterGainDb = 6f
            waitFor { abs(routed.levels.peakDb + 0.67f) < 0.2f }
            // clipBlocks counts the blocks the limiter had to bend.
            assertTrue(Engine.clipBlocks > 0)
            routed.muted = true
            waitFor { routed.levels.peakDb == -100f }
        } finally { Engine.stop() }
    }

    @Test fun mixerScreenSetsGainMuteAndTheEqualiser() {
        val act = launch()
        val k = Engine.addUdpSink("127.0.0.1", freePort())
        act.click("MIXER")
        act.slide("Gain", 45); assertEquals(-3f, k.gainDb)
        act.click("Mute"); assertTrue(k.muted)
        act.click("MUTED"); assertFalse(k.muted)
        act.click("EQ off"); assertTrue(k.eq.enabled)
        act.click("Presets"); pick(1)
        assertEquals(8f, k.eq.gains[0])
        // Preset 1 sets band 0 to +8 dB, so the settled 62 Hz peak must exceed twice the 0.25
        // input, which means more than +6 dB.
        val boosted = sine(62f).also { k.eq.process(it) }
        assertTrue("bass boost raises 62 Hz", peak(boosted) > 0.25f * 2f)
        // Slider progress 0 is the band's -12 dB floor.
        act.slide(EqBank.LABELS[5], 0); assertEquals(-12f, k.eq.gains[5])
        act.click("Flatten")
        assertTrue(k.eq.isFlat())
        val flat = sine(62f)
        k.eq.process(flat)
        // A flat bank leaves the signal bit-identical.
        assertArrayEquals(sine(62f), flat, 0f)
        act.click("EQ on"); assertFalse(k.eq.enabled)
    }

    /**
     * 20 blocks, 0.2 s, of a 0.25-amplitude sine. it / 2 is the frame index, so both channels
     * carry the same sample.
     */
    private fun sine(hz: Float, blocks: Int = 20) = FloatArray(FRAMES * 2 * blocks) {
        (0.25 * sin(2 * PI * hz * (it / 2) / 48000)).toFloat()
    }

    /**
     * Only the last half is measured, so the filter's start-up is skipped.
     */
    private fun peak(b: FloatArray) = b.takeLast(b.size / 2).maxOf { abs(it) }
}
