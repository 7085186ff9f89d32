/*
 * Plays a short tone burst on one output device, records the microphone around it, and locates the
 * burst in the recording to estimate round-trip delay. measure opens the microphone first, trying
 * the unprocessed source and then plain MIC, and records a 250 ms lead-in. It then preloads the
 * burst and trailing silence into an AudioTrack routed to the chosen device, starts playback, and
 * keeps recording until 2200 ms have been captured. findOffset, applied to the audio recorded
 * after the lead-in, gives a sample offset that is converted to milliseconds. Every path returns a
 * LatencyResult, and both devices are stopped and released in finally.
 */
package tech.ellavan.audiomaster.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import tech.ellavan.audiomaster.Elog
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Measures the output round-trip latency: play a tone burst out the target output, let it travel
 * through the air, record it back through the microphone, and locate it to find the delay.
 */
class LatencyProbe(private val am: AudioManager, private val deviceId: Int) {

    /** 12 ms Hann-windowed 2 kHz tone burst. */
    private fun burst(): FloatArray {
        // 48 samples per millisecond at SR 48 000, so 12 ms gives 576 samples.
        val n = 48 * BURST_MS
        val out = FloatArray(n)
        for (i in 0 until n) {
            val t = i.toDouble()
            // The Hann window is 0 at the first and last sample and 1 in the middle, so the burst
            // starts and ends at silence.
            val window = 0.5 - 0.5 * cos(2.0 * PI * t / (n - 1))
            // At 48 kHz a 2 kHz sine repeats every 24 samples, so 576 samples hold 24 cycles,
            // peaking at 0.9.
            out[i] = (sin(2.0 * PI * 2000.0 * t / SR) * window * 0.9).toFloat()
        }
        return out
    }

    fun measure(): LatencyResult {
        // An id that is not among the current outputs fails early, before any device is opened.
        val target = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == deviceId }
            ?: return LatencyResult(false, 0f, "-", "that output is not connected")

        var mic: AudioRecord? = null
        var track: AudioTrack? = null
        try {
            val fmt = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(SR)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            // The buffer is the larger of the platform minimum and SR * 4 = 192 000.
            val frames = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
                .coerceAtLeast(SR * 4)
            mic = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED) // falls back to MIC below
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(frames * 2)
                .build()
            // When the unprocessed source cannot be initialised, it is released and replaced with
            // a plain MIC recorder of the same format.
            if (mic.state != AudioRecord.STATE_INITIALIZED) {
                mic.release(); mic = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(frames * 2).build()
            }
            if (mic.state != AudioRecord.STATE_INITIALIZED)
                return LatencyResult(false, 0f, "-", "the microphone could not be opened")

            val tone = burst()
            val outFmt = AudioFormat.Builder() // stereo output
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(SR)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
            // Build a stereo copy for the write.
            val stereo = FloatArray(tone.size * 2)
            // The same mono sample goes to the left and right slots of each interleaved frame.
            for (i in tone.indices) { stereo[2 * i] = tone[i]; stereo[2 * i + 1] = tone[i] }
            // Trailing silence written after the burst.
            val tail = FloatArray(SR / 2)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(outFmt)
                .setBufferSizeInBytes((stereo.size + tail.size) * 4)
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            // A refused route does not stop the measurement; the result then reflects whatever
            // output the track used.
            if (!track.setPreferredDevice(target)) {
                Elog.w("latency", "the output would not accept the preferred device; measuring whatever it used")
            }

            // Rolling capture: a 250 ms lead-in before the burst is played,
            // then keep listening for its echo until the capture buffer is full.
            val leadIn = SR * LEAD_IN_MS / 1000
            // leadIn = 12 000 samples and total = 105 600 samples at 48 kHz.
            val total = SR * LISTEN_MS / 1000
            val cap = FloatArray(total)
            mic.startRecording()
            var got = 0
            // Reads go in chunks of at most 2048, and a zero or error result ends the lead-in
            // early.
            while (got < leadIn) { val n = mic.read(cap, got, minOf(2048, leadIn - got), AudioRecord.READ_BLOCKING); if (n <= 0) break; got += n }
            // Offsets are counted from this sample, which is roughly when playback is started
            // below.
            val listenFrom = got

            // Play the burst now (it reaches the mic after loop+air delay).
            track.write(stereo, 0, stereo.size, AudioTrack.WRITE_NON_BLOCKING)
            track.write(tail, 0, tail.size, AudioTrack.WRITE_NON_BLOCKING)
            track.play()

            while (got < total) {
                val n = mic.read(cap, got, minOf(2048, total - got), AudioRecord.READ_BLOCKING)
                if (n <= 0) break
                got += n
            }

            // Only samples captured after the lead-in are searched, so the offset is relative to
            // playback start.
            val listenSeg = cap.copyOfRange(listenFrom, got)
            val cc = findOffset(listenSeg, tone, 0.3f)
            if (cc < 0) return LatencyResult(false, 0f, "no echo found",
                "The microphone never heard the tone. Turn the headphones up, hold them near the phone's microphone, and keep the room quiet.")
            // For example, an offset of 4800 samples gives 4800 * 1000 / 48 000 = 100 ms.
            val ms = cc * 1000f / SR
            // Results under 5 ms or over 1200 ms are still returned as ok, only labelled as
            // doubtful.
            val confidence = when { ms < 5f -> "suspiciously fast"; ms > 1200f -> "suspiciously slow"; else -> "good" }
            Elog.i("latency", "round trip on ${deviceLabel(target)}: ${"%.1f".format(ms)} ms ($confidence)")
            return LatencyResult(true, ms, confidence,
                "Round trip through ${deviceLabel(target)}: output path + air + microphone.")
        } catch (t: Throwable) {
            // Any exception becomes a failed result carrying only the exception's simple class
            // name.
            Elog.e("latency", "measurement failed: $t")
            return LatencyResult(false, 0f, "-", "measurement failed: ${t.javaClass.simpleName}")
        } finally {
            // Each stop and release has its own try, so a failing stop still lets the release run;
            // null devices are skipped.
            try { mic?.stop() } catch (_: Throwable) {}; try { mic?.release() } catch (_: Throwable) {}
            try { track?.stop() } catch (_: Throwable) {}; try { track?.release() } catch (_: Throwable) {}
        }
    }

    companion object {
        /**
         * SR is private, while the timing constants are public.
         */
        private const val SR = 48_000
        const val BURST_MS = 12
        const val LEAD_IN_MS = 250
        const val LISTEN_MS = 2200
    }
}
