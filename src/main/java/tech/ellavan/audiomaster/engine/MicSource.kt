/*
 * Opens an AudioRecord for mono 16-bit capture from the Android source number in androidSource, at
 * SR, with a buffer from minBufBytes. If a preferred input device is given and refused, a warning
 * is logged and recording stays on the system default.
 */
package tech.ellavan.audiomaster.engine

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import tech.ellavan.audiomaster.Elog

/** Microphone by source type. */
class MicSource(id: String, label: String, val androidSource: Int, val preferred: AudioDeviceInfo?)
    : RecordSource(id, label, KIND) {
    companion object { const val KIND = "mic" }
    override fun open(): AudioRecord {
        val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        val rec = AudioRecord.Builder()
            .setAudioSource(androidSource).setAudioFormat(fmt)
            .setBufferSizeInBytes(minBufBytes(AudioFormat.CHANNEL_IN_MONO)).build()
        preferred?.let { if (!rec.setPreferredDevice(it)) Elog.w("src/$id", "input device ${it.id} refused; using the system default") }
        return rec
    }
}
