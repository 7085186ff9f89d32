package tech.ellavan.audiomaster

import android.bluetooth.BluetoothDevice
import android.media.AudioDeviceInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothDevice
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.NetSource
import tech.ellavan.audiomaster.engine.RouteTest
import tech.ellavan.audiomaster.engine.ToneSource
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Rules and error paths of the engine's Android-facing parts. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    @Before fun clean() = resetAll()

    @Test fun removingANodeTakesOnlyItsOwnRoutes() {
        Engine.init(app)
        val s1 = Engine.addSource(ToneSource("s1", "one"))
        val s10 = Engine.addSource(ToneSource("s10", "ten"))
        val k = Engine.addUdpSink("127.0.0.1", 9)
        Engine.setRouted(s1.id, k.id, true); Engine.setRouted(s10.id, k.id, true)
        Engine.removeSource(s1)
        assertTrue(Engine.isRouted(s10.id, k.id))
        assertEquals(1, Engine.activeRouteCount())
        Engine.removeSink(k)
        assertEquals(0, Engine.activeRouteCount())
    }

    @Test fun udpInputPacksDatagramsIntoWholeBlocks() {
        val port = freePort()
        val src = NetSource("s1", "net", port)
        src.start()
        try {
            waitFor { src.status.startsWith("listening") }
            DatagramSocket().use { tx ->
                for (n in listOf(1000, 920)) {
                    val b = ByteBuffer.allocate(n * 2 + 1).order(ByteOrder.LITTLE_ENDIAN)
                    repeat(n) { b.putShort(16384) }
                    tx.send(DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), port))
                }
            }
            waitFor { src.ring.size() == 2 }
            val block = src.ring.pop()!!
            assertEquals(960, block.size)
            assertTrue(block.all { it == 0.5f })
            src.stop()   // an asked-for stop wakes the blocked receive and is no failure
            waitFor { Thread.getAllStackTraces().keys.none { it.name == "src-s1" } }
            assertEquals("stopped", src.status)
        } finally { src.stop() }
    }

    @Test fun anOutputIsFoundAgainByTypeAndNameAndAGoneOneSaysSo() {
        Engine.init(app)
        output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone")
        val back = DeviceSink("k1", "Phone (Speaker)", 99, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone (Speaker)", Engine.am)
        back.start()
        waitFor { back.deviceId == 2 }
        back.stop()
        val gone = DeviceSink("k2", "Buds", 50, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds (Bluetooth A2DP)", Engine.am)
        gone.start()
        waitFor { !gone.running }
        assertEquals("device is not connected", gone.status)
    }

    @Test fun theMicrophoneDrivesTheMixAsItsClock() {
        org.robolectric.Shadows.shadowOf(app)
            .grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider {
            object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(2)
                    a.fill(16384, off, off + size)
                    return size
                }
            }
        }
        Engine.init(app)
        val mic = Engine.addMicSource(android.media.MediaRecorder.AudioSource.MIC, "Default microphone", null)
        val k = Engine.addUdpSink("127.0.0.1", freePort())
        Engine.setRouted(mic.id, k.id, true)
        Engine.start()
        try {
            waitFor { mic.status == "running (1ch)" && Engine.blocksMixed > 10 }
            waitFor { kotlin.math.abs(k.levels.peakDb + 6.02f) < 0.05f && kotlin.math.abs(k.levels.rmsDb + 6.02f) < 0.05f }
        } finally { Engine.stop() }
    }

    @Test fun aMicrophoneThatGoesAwayEndsItsSource() {
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider {
            object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean) =
                    android.media.AudioRecord.ERROR_DEAD_OBJECT
            }
        }
        val mic = tech.ellavan.audiomaster.engine.MicSource("s1", "mic", android.media.MediaRecorder.AudioSource.MIC, null)
        mic.start()
        waitFor { !mic.running }
        assertEquals("read error -6", mic.status)
    }

    @Test fun aQuickRestartLeavesOneProducer() {
        val tone = ToneSource("s1", "tone")
        tone.start()
        waitFor { tone.status == "running" }
        tone.stop(); tone.start()
        Thread.sleep(100)
        assertTrue(tone.running)
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "src-s1" })
        tone.stop()
    }

    @Test fun aFileWithNoAudioTrackSaysSo() {
        val f = java.io.File(app.cacheDir, "video.mp4").apply { writeBytes(ByteArray(8)) }
        val src = tech.ellavan.audiomaster.engine.FileSource("s1", "video", app, android.net.Uri.fromFile(f))
        src.start()
        waitFor { !src.running }
        assertEquals("decode failed: no audio track", src.status)
    }

    @Test fun theStreamServerReportsAPortInUse() {
        java.net.ServerSocket(0).use { taken ->
            val server = tech.ellavan.audiomaster.net.WavHttpServer(taken.localPort)
            assertFalse(server.start())
            assertFalse(server.running)
            assertTrue(server.lastError != null)
        }
    }

    @Test fun routeTestWithOneOrNoKnownOutput() {
        Engine.init(app)
        assertEquals("Nothing to test", RouteTest(Engine.am).runSimultaneous(listOf(42), 1).headline)
        output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone")
        val one = RouteTest(Engine.am).runSimultaneous(listOf(2, 42), 1)
        assertEquals("One output tested", one.headline)
        assertEquals(1, one.verdicts.size)
        // A caller that is interrupted mid-test still stops the tone writers.
        val caller = Thread { RouteTest(Engine.am).runSimultaneous(listOf(2), 5) }.apply { start() }
        waitFor { Thread.getAllStackTraces().keys.any { it.name == "routetest-2" } }
        caller.interrupt(); caller.join()
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "routetest-2" } }
    }

    @Test fun bluetoothAnswersWithoutTheProfileAndReadsTheLimit() {
        val dev: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        assertEquals("Bluetooth profile is not bound yet", Bt.tryConnect(app, dev, true))
        assertEquals("unknown", SystemInfo.a2dpCodec(null, dev))
        assertEquals("not readable on this build", SystemInfo.a2dpCodec(Any(), dev))
        assertFalse(Bt.maxConnectedAudioDevices(app).known)
        Settings.Global.putInt(app.contentResolver, "bluetooth_max_connected_audio_devices", 2)
        assertEquals(Bt.MaxDevices(2, "Settings.Global"), Bt.maxConnectedAudioDevices(app))
    }
}
