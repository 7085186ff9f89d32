/*
 * Runs a source's capture loop. The subclass's open() supplies the AudioRecord, and run() reads
 * blocks of FRAMES frames of 16-bit samples. Each block is turned into interleaved stereo floats
 * and handed on through emit(). status and Elog report progress and failures. running is checked
 * between reads, so clearing it ends the loop once the current read returns, and the finally block
 * stops and releases the recorder on every exit path.
 */
package tech.ellavan.audiomaster.engine

import android.media.AudioFormat
import android.media.AudioRecord
import tech.ellavan.audiomaster.Elog

/**
 * AudioRecord-backed source (mic or MediaProjection playback capture).
 * Builds stereo 48k frames and pushes them out via emit().
 */
abstract class RecordSource(id: String, label: String, kind: String) : Source(id, label, kind) {

    protected abstract fun open(): AudioRecord

    override fun run() {
        var r: AudioRecord? = null
        try {
            val rec = open()
            r = rec
            // Returning here still runs the finally block, so the uninitialised recorder is
            // released.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                status = "AudioRecord would not initialise"
                Elog.e("src/$id", status)
                return
            }
            // The channel count comes from the recorder as built, not from a requested mask.
            val channels = rec.channelCount
            val bufSamps = FRAMES * channels
            val buf = ShortArray(bufSamps)
            rec.startRecording()
            status = "running (${channels}ch)"
            Elog.i("src/$id", "capturing: ${channels}ch @ ${rec.sampleRate} Hz")
            while (running) {
                var read = 0
                while (read < bufSamps && running) {
                    val n = rec.read(buf, read, bufSamps - read)
                    if (n > 0) read += n
                    else if (n < 0) {
                        status = "read error $n"
                        Elog.e("src/$id", status)
                        return
                    } else break
                }
                if (read < bufSamps) continue
                // A new array for each block, so whatever emit() passes it to can keep it.
                val frame = FloatArray(FRAMES * 2)
                if (channels >= 2) {
                    for (f in 0 until FRAMES) {
                        // Dividing by 32768 maps 16-bit samples into [-1, 1); only the first two
                        // channels are used.
                        frame[2 * f] = buf[f * channels] / 32768f
                        frame[2 * f + 1] = buf[f * channels + 1] / 32768f
                    }
                } else {
                    for (f in 0 until FRAMES) {
                        val v = buf[f] / 32768f
                        frame[2 * f] = v; frame[2 * f + 1] = v
                    }
                }
                emit(frame)
            }
            status = "stopped"
        } finally {
            // Each call has its own try, so a failing stop() still lets release() run; r is null
            // if open() threw.
            try { r?.stop() } catch (_: Throwable) {}
            try { r?.release() } catch (_: Throwable) {}
        }
    }

    protected fun minBufBytes(chanMask: Int): Int {
        val min = AudioRecord.getMinBufferSize(SR, chanMask, AudioFormat.ENCODING_PCM_16BIT)
        // Uses double the platform minimum when that minimum exceeds the floor, else the floor.
        // E.g. a minimum of 4000 gives 15360, while 20000 gives 40000, and a negative error code
        // also gives 15360.
        return if (min > 15360) min * 2 else 15360
    }
}
