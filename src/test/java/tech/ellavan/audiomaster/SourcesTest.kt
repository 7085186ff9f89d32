/*
 * Drives the SOURCES screen of a launched MainActivity through its visible texts, sliders and
 * dialogs, then checks what ends up in the process-wide Engine.sources list. Each test starts from
 * resetAll, so an index like sources[1] counts only the sources added within that test. The file
 * test serves one raw PCM track through Robolectric's extractor and codec shadows. The app-audio
 * test relies on the GrantingProjections shadow: an accepted capture result yields a projection
 * and a cancelled one yields none.
 */
package tech.ellavan.audiomaster

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.FileSource
import tech.ellavan.audiomaster.engine.MicSource
import tech.ellavan.audiomaster.engine.NetSource
import tech.ellavan.audiomaster.engine.PlaybackCaptureSource
import tech.ellavan.audiomaster.engine.ToneSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** SOURCES: every kind of source added through the screen, then trimmed, started, stopped, removed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GrantingProjections::class])
class SourcesTest {
    /**
     * Engine is a shared object, so cleaning before every test keeps earlier sources out of the
     * index-based checks below.
     */
    @Before fun clean() = resetAll()

    @Test fun toneMicrophoneAndUdpInput() {
        val act = launch()
        act.click("SOURCES")
        act.click("Test tone")
        val tone = Engine.sources.single() as ToneSource
        // Choice 1 of the signal dialog is pink noise, as both the model and the screen then show.
        act.click("Signal"); pick(1)
        assertEquals(ToneSource.PINK, tone.mode)
        assertTrue(act.shows("Pink noise"))

        // Refused: nothing is added and the user is told why; allowed: the chosen path is added.
        act.click("Microphone"); pick(1)
        act.answerPermission(false)
        // The tone is still the only source after the refusal.
        assertEquals(1, Engine.sources.size)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"))
        act.click("Microphone"); pick(1)
        act.answerPermission(true)
        // The microphone source lands at index 1, after the tone, and choice 1 is the path
        // labelled as unprocessed.
        assertEquals("Unprocessed (raw)", (Engine.sources[1] as MicSource).label)

        // The prompt is answered with text that is not a port, and the source is still expected at
        // index 2 with port 9099.
        act.click("Network in (UDP)"); answer("abc")
        assertEquals(9099, (Engine.sources[2] as NetSource).port)

        // Only the first Trim row is moved, and it belongs to the tone; slider position 54 is
        // expected to give +6 dB.
        act.slide("Trim", 54)
        assertEquals(6f, tone.gainDb)
        act.click("Start")
        assertTrue(tone.running)
        // The tone is generated on another thread, so the test waits up to five seconds for a
        // first buffer in the ring.
        waitFor { tone.ring.size() > 0 }
        act.click("Stop")
        assertFalse(tone.running)
        act.click("Remove")
        assertFalse(tone in Engine.sources)
    }

    @Test fun anAudioFileIsDecodedAndResampled() {
        // A 44.1 kHz mono file of one second at half scale, "decoded" by a pass-through codec.
        val file = File(app.cacheDir, "song.pcm").apply { writeBytes(ByteArray(4)) }
        // 44100 16-bit samples take 88200 bytes, and 16384 is half of 32768, so every sample
        // decodes to 0.5.
        val pcm = ByteBuffer.allocate(44100 * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(44100) { pcm.putShort(16384) }
        // Every opened file descriptor maps to the data-source key "song", which is the key the
        // track is added under.
        DataSource.setFileDescriptorTransform { _, _ -> "song" }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("song"),
            MediaFormat.createAudioFormat("audio/raw", 44100, 1), pcm.array())
        // The decoder copies its input to its output, so the raw PCM reaches the source unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })

        val act = launch()
        act.click("SOURCES")
        act.click("Audio file")
        // The pick intent is captured first because receiveResult must be given the same intent.
        val pickIntent = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickIntent.action)
        assertEquals("audio/*", pickIntent.type)
        shadowOf(act).receiveResult(pickIntent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        val src = Engine.sources.single() as FileSource
        assertTrue(act.shows("song.pcm"))
        // The test clicks the label that reads "Loop: on" and then expects the source to stop by
        // itself after one pass.
        act.click("Loop: on")
        src.start()
        var frames = 0
        var last = 0f
        // Draining continues while the source runs or buffers remain; a null pop just polls again.
        while (src.running || src.ring.size() > 0) {
            val b = src.ring.pop() ?: continue
            // Each frame counts as two floats, so the mono file arrives with two values per frame.
            frames += b.size / 2
            last = b[b.size - 1]
        }
        assertEquals("finished", src.status)
        // One second resampled from 44.1 kHz to 48 kHz gives 48000 frames; the lower bound allows
        // 960 frames, which is 20 ms at 48 kHz, to be missing.
        assertTrue("$frames frames", frames in 47040..48000)
        // The last value should be 16384 / 32768 = 0.5, within 0.001.
        assertEquals(0.5f, last, 1e-3f)
    }

    @Test fun appAudioNeedsTheGrantAndSavedCaptureWaitsForIt() {
        val act = launch()
        act.click("SOURCES")
        act.click("All media apps")
        val ask = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertTrue(Engine.sources.isEmpty())
        assertNull(Engine.projection)

        // A saved capture entry is queued directly, and s9 is routed to a fresh UDP sink before
        // the restore so the checks below can show that the route, gain and uid list survive it.
        Engine.pendingCapture += org.json.JSONObject("""{"id":"s9","kind":"capture","label":"Player","gainDb":-4,"uids":[10123]}""")
        val k = Engine.addUdpSink("127.0.0.1", 9)
        Engine.setRouted("s9", k.id, true)
        // Opening SOURCES again redraws the screen so that it reports the pending entry.
        act.click("SOURCES")
        assertTrue(act.shows("1 saved app-audio source(s)"))
        act.click("Restore them")
        val grant = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(grant, Activity.RESULT_OK, Intent())
        // The grant goes to the foreground service, which takes the projection.
        val started = shadowOf(app).nextStartedService
        assertEquals(EngineService::class.java.name, started.component!!.className)
        // Robolectric does not run the started service on its own, so the test builds it from the
        // recorded intent and delivers onStartCommand; only after that is the pending source
        // restored.
        Robolectric.buildService(EngineService::class.java, started).create().startCommand(0, 1)
        idle()
        val restored = Engine.sources.single() as PlaybackCaptureSource
        assertEquals("Player", restored.label)
        assertEquals(listOf(10123), restored.uids)
        assertTrue(Engine.isRouted(restored.id, k.id)); assertEquals(-4f, restored.gainDb)
        // The pending entry is used up once it has been restored.
        assertTrue(Engine.pendingCapture.isEmpty())

        act.click("All media apps")
        // No further grant result is delivered here, yet the source appears at index 1.
        val all = Engine.sources[1] as PlaybackCaptureSource
        assertTrue(all.uids.isEmpty())
        // An all-apps capture filters on no uid and takes the engine's default usages.
        assertEquals(Engine.captureUsagesDefault(), all.usages)
    }
}
