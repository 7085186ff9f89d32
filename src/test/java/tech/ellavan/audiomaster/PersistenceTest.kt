/*
 * Checks that Engine.save() keeps the whole setup in the "audiomaster" preferences and that a
 * later start rebuilds it. The first test sets at least one value of each kind: sources, sinks
 * with gain, mute and EQ, a patched route, latency, the server port, master gain and a pending
 * capture entry. It then wipes the in-memory state with resetAll(), launches again and reads each
 * value back by list position, so restored sources and sinks must keep their order. The second
 * test stores a graph with an incomplete UDP sink and checks that Engine.init() discards all of it
 * and logs the failure.
 */
package tech.ellavan.audiomaster

import android.media.AudioDeviceInfo
import android.media.MediaRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.MicSource
import tech.ellavan.audiomaster.engine.NetSource
import tech.ellavan.audiomaster.engine.Patch
import tech.ellavan.audiomaster.engine.StreamSink
import tech.ellavan.audiomaster.engine.ToneSource
import tech.ellavan.audiomaster.engine.UdpSink

/** The setup is saved on every change and comes back after a restart. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @Before fun clean() = resetAll()

    @Test fun theWholeSetupSurvivesARestart() {
        val dev = output(AudioDeviceInfo.TYPE_WIRED_HEADSET, 6, "Desk")
        Engine.init(app)
        val tone = Engine.addToneSource().apply { mode = ToneSource.SWEEP; gainDb = -3f }
        Engine.addNetSource(9100)
        Engine.addMicSource(MediaRecorder.AudioSource.VOICE_RECOGNITION, "Voice recognition", null)
        val k = Engine.addDeviceSink(dev).apply { viaCommunication = true; muted = true; gainDb = -2f }
        k.eq.setBand(3, 4f); k.eq.enabled = true
        Engine.addUdpSink("127.0.0.1", 9200)
        Engine.addStreamSink()
        Engine.setRouted(tone.id, k.id, true)
        // Delay, mode and polarity are set on the tone-to-device route so each can be checked
        // after the restart.
        Engine.patch(tone.id, k.id).apply { delayMs = 30; mode = Patch.MONO; invert = true }
        Engine.latencyMs[6] = 123f
        Engine.httpServer.port = 8123
        Engine.masterGainDb = -5f
        // The pending capture entry is raw JSON; only its label is checked after the restart.
        Engine.pendingCapture += org.json.JSONObject("""{"id":"s7","kind":"capture","label":"Player","uids":[10001]}""")
        Engine.save()

        resetAll()                      // the process ends; the saved preferences stay
        launch()
        // Sources come back in the order they were added: tone, net, mic.
        val t = Engine.sources[0] as ToneSource
        assertEquals(ToneSource.SWEEP, t.mode); assertEquals(-3f, t.gainDb)
        assertEquals(9100, (Engine.sources[1] as NetSource).port)
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, (Engine.sources[2] as MicSource).androidSource)
        val d = Engine.sinks[0] as DeviceSink
        assertEquals(6, d.deviceId); assertTrue(d.viaCommunication && d.muted); assertEquals(-2f, d.gainDb)
        assertEquals(4f, d.eq.gains[3]); assertTrue(d.eq.enabled && !d.eq.isFlat())
        assertEquals(9200, (Engine.sinks[1] as UdpSink).port)
        assertTrue(Engine.sinks[2] is StreamSink)
        val p = Engine.patch(t.id, d.id)
        // The route's enabled flag, set through setRouted, is restored along with its patch
        // settings.
        assertTrue(p.enabled && p.invert); assertEquals(30, p.delayMs); assertEquals(Patch.MONO, p.mode)
        assertEquals(123f, Engine.latencyMs[6]); assertEquals(8123, Engine.httpServer.port)
        assertEquals(-5f, Engine.masterGainDb)
        assertEquals("Player", Engine.pendingCapture.single().getString("label"))
        // New ids follow the restored ones.
        assertTrue(Engine.addToneSource().id !in listOf(t.id, Engine.sources[1].id))
    }

    @Test fun anUnreadableSetupStartsClean() {
        app.getSharedPreferences("audiomaster", 0).edit()
            .putString("graph", """{"seq":4,"sources":[{"id":"s1","kind":"tone"}],"sinks":[{"kind":"udp"}]}""").commit()
        Engine.init(app)
        // One bad entry discards the whole graph, so even the tone source is not restored.
        assertTrue(Engine.sources.isEmpty() && Engine.sinks.isEmpty())
        assertTrue(Elog.snapshot().any { "unreadable" in it })
    }
}
