/*
 * Builds the AudioRecord that RecordSource.run() reads, capturing other apps' playback through the
 * given MediaProjection as 16-bit stereo at SR. The uid and usage lists are mutable and are read
 * only when open() runs.
 */
package tech.ellavan.audiomaster.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection

/**
 * MediaProjection capture: audio currently playing out of other apps,
 * matched by uid or, when no uids are given, by usage.
 */
class PlaybackCaptureSource(
    id: String,
    label: String,
    private val projection: MediaProjection,
    val uids: MutableList<Int>,
    val usages: MutableList<Int>,
) : RecordSource(id, label, KIND) {

    override fun open(): AudioRecord {
        val cfg = AudioPlaybackCaptureConfiguration.Builder(projection)
        // Uid and usage matching are not combined: once any uid is listed, the usages are ignored.
        if (uids.isNotEmpty()) {
            uids.forEach { cfg.addMatchingUid(it) }
        } else {
            // An empty usage list falls back to media, game and unknown usages.
            val list = usages.ifEmpty {
                listOf(AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN)
            }
            list.forEach { cfg.addMatchingUsage(it) }
        }
        val fmt = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SR)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        return AudioRecord.Builder()
            .setAudioFormat(fmt)
            .setBufferSizeInBytes(minBufBytes(AudioFormat.CHANNEL_IN_STEREO))
            .setAudioPlaybackCaptureConfig(cfg.build())
            .build()
    }

    companion object {
        const val KIND = "capture"
    }
}
