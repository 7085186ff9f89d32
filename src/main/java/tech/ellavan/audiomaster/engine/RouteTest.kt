package tech.ellavan.audiomaster.engine

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sin
import tech.ellavan.audiomaster.Elog

/**
 * Does THIS phone play to several outputs at once?
 *
 * It answers with sound instead of a claim. The test keeps one AudioTrack per
 * selected output and gives each its own constant tone, so a listener can say
 * "I heard 440 Hz from the desk and 880 from the headset" - and the verdict is
 * simply how many distinct devices the system reports routing those tracks to.
 * Nothing is inferred or simulated.
 */
class RouteTest(private val am: AudioManager) {

    /**
     * One tone per device, routed natively. [seconds] controls how long sound plays.
     * [commDeviceId] is the one output that owns the speech route; everything else
     * gets a media route.
     *
     * Blocks the calling thread - call it from IO.
     */
    fun runSimultaneous(deviceIds: List<Int>, seconds: Int = 5, commDeviceId: Int? = null): RouteTestResult {
        val all = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Requested ids with no matching output are dropped without notice. The order of deviceIds
        // decides which tone each output gets.
        val targets = deviceIds.mapNotNull { id -> all.firstOrNull { it.id == id } }
        if (targets.isEmpty()) {
            return RouteTestResult(emptyList(), 0, "Nothing to test", "Add at least one output on this screen first.")
        }

        val tracks = mutableListOf<Pair<AudioDeviceInfo, AudioTrack>>()
        val preferredResults = mutableMapOf<Int, Boolean>()
        val commResults = mutableMapOf<Int, Boolean>()
        // Set true only when the system accepted the call route. The finally block clears that
        // route only in that case.
        var commRouteActive = false
        val stop = AtomicBoolean(false)
        try {
            // Tones are assigned by position and wrap after five outputs, so a sixth output
            // repeats 440 Hz.
            targets.forEachIndexed { i, dev ->
                val hz = TONES[i % TONES.size]
                val isComm = commDeviceId != null && dev.id == commDeviceId
                val usage = if (isComm) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
                val attrs = AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val fmt = AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(SR)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
                val t = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(61440)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // The honest probe: ask for the call route, apply it, and keep the truth.
                if (isComm && Build.VERSION.SDK_INT >= 31) {
                    commRouteActive = try { am.setCommunicationDevice(dev) } catch (t2: Throwable) {
                        Elog.w("routetest", "communication route refused: ${t2.message}")
                        false
                    }
                    commResults[dev.id] = commRouteActive
                } else {
                    commResults[dev.id] = false
                }
                // A refused or throwing preferred-device request counts as not accepted. The track
                // is still kept and played.
                preferredResults[dev.id] = runCatching { t.setPreferredDevice(dev) }.getOrDefault(false)
                tracks.add(Pair(dev, t))
                Elog.i("routetest", "prepared ${deviceLabel(dev)} at ${hz} Hz" + if (isComm) " (communication route)" else "")
            }

            // Render and write continuously from one thread per track so the test never starves.
            // The index matches the tone chosen during preparation because exactly one track was
            // added per target, in order.
            val writers = tracks.mapIndexed { idx, (dev, track) ->
                Thread({
                    val hz = TONES[idx % TONES.size]
                    try {
                        track.play()
                        var phase = 0.0
                        while (!stop.get()) {
                            // Phase carries across blocks so the sine has no click at each 10 ms
                            // block boundary.
                            val (buf, next) = toneBlock(hz, phase)
                            phase = next
                            // The blocking write paces this loop to real playback speed. The stop
                            // flag is only checked between blocks.
                            track.write(buf, 0, buf.size, AudioTrack.WRITE_BLOCKING)
                        }
                    } catch (t: Throwable) {
                        Elog.w("routetest", "${deviceLabel(dev)} stopped early: ${t.message}")
                    }
                }, "routetest-${dev.id}")
            }
            writers.forEach { it.start() }

            // Give the router a moment, then read where it actually put each track.
            Thread.sleep(700)
            val verdicts = tracks.mapIndexed { i, (dev, track) ->
                val routed = runCatching { track.routedDevice }.getOrNull()
                OutVerdict(
                    deviceId = dev.id,
                    requested = deviceLabel(dev),
                    actual = routed?.let { deviceLabel(it) } ?: "unknown",
                    toneHz = TONES[i % TONES.size],
                    accepted = preferredResults[dev.id] == true,
                    viaCommunication = commResults[dev.id] == true
                )
            }
            // Example: seconds = 5 gives 4300 ms more. A value of 0 or 1 still plays for at least
            // 500 ms.
            val remaining = (seconds * 1000L - 700L).coerceAtLeast(500L)
            Thread.sleep(remaining)

            stop.set(true)
            // Each join is bounded to 1.5 s, so a stuck write cannot hang the test. The tracks are
            // released in finally either way.
            writers.forEach { it.join(1500) }

            // The number that matters: how many different devices end up with a track.
            val routedDistinct = tracks.mapNotNull { (_, t) ->
                runCatching { t.routedDevice?.id }.getOrNull()
            }.distinct().size

            // Falls back to counting labels when no routed id could be read. Every unreadable
            // track then shares the single "unknown" label.
            val distinct = if (routedDistinct > 0) routedDistinct else verdicts.map { it.actual }.distinct().size

            val headline = when {
                // One target always gets this headline, whatever the routing count says.
                targets.size == 1 -> "One output tested"
                distinct >= 2 -> "This phone DID play to $distinct outputs at once"
                else -> "This phone played everything to one output"
            }
            val detail = when {
                targets.size == 1 ->
                    "Add a second output and run this again to find out whether they can sound together."
                distinct >= 2 ->
                    "Each output got its own note and stayed on its own device. Multi-output works here."
                else ->
                    "Every track was routed to ${verdicts.firstOrNull()?.actual ?: "one device"}. " +
                    "Android sends media to a single ACTIVE output; having several devices CONNECTED is " +
                    "a different thing, and the developer-options setting only controls the latter. Try the " +
                    "communication-route option below on the second headset, or use an output of a different " +
                    "kind - speaker, wired or USB - which does play alongside Bluetooth."
            }
            Elog.i("routetest", "$headline · $detail")
            return RouteTestResult(verdicts, distinct, headline, detail)
        } catch (t: Throwable) {
            Elog.e("routetest", "test failed: $t")
            // A failure returns no verdicts and a count of 0.
            return RouteTestResult(emptyList(), 0, "The test could not run", t.toString())
        } finally {
            // The writers are told to stop here too, for a caller interrupted before the flag was
            // set above. Stop and release are wrapped separately, so one failing track does not
            // skip cleanup of the rest.
            stop.set(true)
            tracks.forEach { (_, t) ->
                runCatching { t.stop() }
                runCatching { t.release() }
            }
            if (commRouteActive && Build.VERSION.SDK_INT >= 31) runCatching { am.clearCommunicationDevice() }
        }
    }

    /** One block of 480 stereo frames of a sine at [hz], continuing from [phaseIn]. */
    private fun toneBlock(hz: Int, phaseIn: Double): Pair<FloatArray, Double> {
        val out = FloatArray(2 * FRAMES)
        var p = phaseIn
        // Example: 440 Hz advances 2π·440/48000 ≈ 0.0576 radians per frame.
        val step = 2.0 * Math.PI * hz / SR
        for (i in 0 until FRAMES) {
            p += step
            // Wrapping keeps the phase small, so precision holds over long runs.
            if (p > 2.0 * Math.PI) p -= 2.0 * Math.PI
            // Amplitude 0.28 is about -11 dBFS.
            val s = (sin(p) * 0.28).toFloat()
            out[2 * i] = s
            out[2 * i + 1] = s
        }
        return out to p
    }

    companion object {
        // Distinct, well-separated tones, one per tested output.
        val TONES = intArrayOf(440, 659, 880, 1174, 1568)
    }
}
