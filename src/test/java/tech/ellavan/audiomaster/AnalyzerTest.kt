package tech.ellavan.audiomaster

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import tech.ellavan.audiomaster.engine.Engine
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** ANALYZER: the spectrum of a chosen point, the latency probe and the sync suggestion. */
@RunWith(RobolectricTestRunner::class)
class AnalyzerTest {
    @Before fun clean() = resetAll()

    @Test fun aOneKilohertzToneLandsInItsBand() {
        val act = launch()
        val k = Engine.addUdpSink("127.0.0.1", freePort())
        val tone = Engine.addToneSource()
        Engine.setRouted(tone.id, k.id, true)
        act.click("ANALYZER")
        act.click("Measuring: source: ${tone.label}")
        pick(1)
        assertEquals(k.id, Engine.analyseTarget)
        act.click("Start engine")
        try {
            // Band 22 reads FFT bins 21-24 (984-1125 Hz at 46.875 Hz a bin).
            waitFor { val l = Engine.analyser.levels; l.indices.maxBy { l[it] } == 22 && l[22] > 0.7f }
            act.panel!!.tick()
            assertTrue(act.shows("peak  -12.0 dBFS"))
        } finally { Engine.stop() }
    }

    @Test fun theProbeTimesAnEchoAndTheSuggestedDelaysAreApplied() {
        grantMic()
        val budsOut = output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 4, "Buds")
        val phoneOut = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 5, "Phone")
        // The microphone hears the burst 4800 samples (100 ms) after the probe starts playing,
        // which is after its 250 ms (12000-sample) lead-in.
        val echoAt = 12000 + 4800
        var n = 0
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) { a[off + i] = burst(n - echoAt) * 0.5f; n++ }
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        Engine.init(app)
        val buds = Engine.addDeviceSink(budsOut)
        val phone = Engine.addDeviceSink(phoneOut)
        val tone = Engine.addToneSource()
        Engine.latencyMs[5] = 60f
        val act = launch()
        act.click("ANALYZER")
        act.click("Measure")
        waitFor(20000) { idle(); Engine.latencyMs[4] != null }
        assertEquals(100f, Engine.latencyMs[4]!!, 0.1f)
        assertTrue(act.shows("100.0 ms round trip"))
        assertTrue(act.shows("Phone (Speaker): delay by 40 ms to match Buds (Wired headphones)"))
        act.click("Apply these delays to every route")
        assertEquals(40, Engine.patch(tone.id, phone.id).delayMs)
        assertEquals(0, Engine.patch(tone.id, buds.id).delayMs)
        assertTrue(dialogTexts().any { "2 route(s)" in it })
    }

    private fun grantMic() = org.robolectric.Shadows.shadowOf(app)
        .grantPermissions(android.Manifest.permission.RECORD_AUDIO)

    /** The probe's own burst: 12 ms of 2 kHz under a Hann window, zero outside. */
    private fun burst(i: Int): Float {
        val n = 576
        if (i < 0 || i >= n) return 0f
        val w = 0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))
        return (sin(2.0 * PI * 2000.0 * i / 48000.0) * w * 0.9).toFloat()
    }
}
