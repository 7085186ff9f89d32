/*
 * Drives the DEVICES screen under Robolectric, with audio and Bluetooth faked through shadows, and
 * checks what both the engine and the panel report. Each test starts from resetAll() and builds
 * its fake outputs or paired headset before launch(), so the panel finds them on its first
 * listing. The first test follows one output from the list into the engine, through a reroute and
 * out again. The second runs the route test and reads its verdict from DevicesPanel.lastResult.
 * The third walks from the Bluetooth permission grant into the paired-device list.
 */
package tech.ellavan.audiomaster

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothDevice
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.ui.DevicesPanel

/** DEVICES: outputs, the multi-output route test and Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Before fun clean() = resetAll()

    @Test fun anOutputPlaysTheMixAndCanBeInspectedRoutedAndRemoved() {
        val spk = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone")
        // Every AudioTrack reports the speaker as its routed device, so the sink's status below
        // names the speaker.
        ShadowAudioTrack.setRoutedDevice(spk)
        val act = launch()
        act.click("DEVICES")
        assertTrue(act.shows("Outputs (1)"))
        act.click("Use as output")
        // Clicking "Use as output" must add exactly one sink, and it must be a DeviceSink;
        // single() fails on zero or several.
        val k = Engine.sinks.single() as DeviceSink
        val tone = Engine.addToneSource()
        Engine.setRouted(tone.id, k.id, true)
        act.click("Start engine")
        waitFor { k.confirmed }
        assertEquals("playing -> Phone (Speaker)", k.status)
        // The routed tone peaks near -12 dBFS, so a peak above -13 dB shows the mix is reaching
        // this sink.
        waitFor { k.levels.peakDb > -13f }
        act.click("Details")
        // The Details dialog must show the id given to output() and the device's sample rates.
        assertTrue(dialogTexts().any { "Id: 2" in it && "Sample rates: 48000" in it })
        act.click("Communication route: off")
        assertTrue(k.viaCommunication)
        assertTrue(k.running)
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "sink-${k.id}" })   // the old worker is gone
        assertTrue(act.shows("Communication route: ON"))
        act.click("Remove")
        assertTrue(Engine.sinks.isEmpty())
        act.click("Stop engine")
    }

    @Test fun routeTestReportsWhereEachToneReallyWent() {
        val spk = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone")
        val wired = output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 3, "Buds")
        ShadowAudioTrack.setRoutedDevice(spk)
        Engine.init(app)
        // Two sinks on two devices, while the shadow still routes every track to the speaker.
        Engine.addDeviceSink(spk); Engine.addDeviceSink(wired)
        val act = launch()
        act.click("DEVICES")
        act.click("Test all outputs together")
        assertTrue(act.shows("playing a different note in each output"))
        // The route test can take several seconds; idle() is called on every check before
        // lastResult is read.
        waitFor(15000) { idle(); DevicesPanel.lastResult != null }
        val r = DevicesPanel.lastResult!!
        // Both tones came back from the same speaker, so only one distinct output is counted.
        assertEquals(1, r.distinctOutputs)
        assertTrue(act.shows("This phone played everything to one output"))
        // Tones are handed out in sink order: 440 Hz to the speaker, 659 Hz to the headphones.
        assertEquals(listOf(440, 659), r.verdicts.map { it.toneHz })
        // The headphones verdict names where the tone was meant to go and, on the next line, where
        // it really played.
        assertTrue(act.shows("659 Hz → Buds (Wired headphones)\n     played on: Phone (Speaker)"))
    }

    @Test fun bluetoothAfterThePermissionListsPairedDevicesWithTheirCodec() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(dev).setName("Headset")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(a2dp).addDevice(dev, BluetoothProfile.STATE_CONNECTED)
        // The connected headset reports AAC at 48 kHz and 24 bits, which the panel must format as
        // the codec line checked below.
        shadowOf(a2dp).setCodecStatus(dev, BluetoothCodecStatus.Builder().setCodecConfig(
            BluetoothCodecConfig.Builder().setCodecType(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC)
                .setSampleRate(BluetoothCodecConfig.SAMPLE_RATE_48000)
                .setBitsPerSample(BluetoothCodecConfig.BITS_PER_SAMPLE_24).build()).build())
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)

        val act = launch()
        act.click("DEVICES")
        assertTrue(act.shows("Bluetooth permission has not been granted"))
        act.click("Grant Bluetooth")
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        // After the grant the state reads "bound" and the bonded headset is listed with its
        // address, connection state and codec.
        act.answerPermission(true)
        assertEquals("bound", tech.ellavan.audiomaster.bt.Bt.bindState)
        assertTrue(act.shows("Headset"))
        assertTrue(act.shows("00:11:22:33:44:55 · connected"))
        assertTrue(act.shows("codec: AAC · 48 kHz · 24-bit"))
        assertTrue(act.shows("BT connected: 1"))
        act.click("Disconnect")
        // Either outcome of the disconnect is accepted; the first argument prints every dialog
        // text if neither prefix appears.
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.startsWith("disconnect ") || it.startsWith("not permitted") })
        act.click("Open Bluetooth settings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(act).nextStartedActivity.action)
        // The permission notice stays gone once the grant has been given.
        assertFalse(act.shows("Bluetooth permission has not been granted"))
    }
}
