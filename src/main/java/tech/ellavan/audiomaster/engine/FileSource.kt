/*
 * Decodes the first audio track of a content URI with MediaExtractor and MediaCodec, passes each
 * decoded block of 16-bit samples to a Resampler, and emits each block that the Resampler hands
 * back. run repeats decodeOnce while running and loop allow it. A throw ends run with a "decode
 * failed" status; otherwise it ends with "finished". Inside decodeOnce a single loop alternates
 * between filling codec input buffers from the extractor and draining output buffers, waiting up
 * to 10 ms for each. Each Resampler callback waits for room and skips the emit once running has
 * cleared.
 */
package tech.ellavan.audiomaster.engine

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import tech.ellavan.audiomaster.Elog
import java.nio.ByteOrder

/** Decodes the first audio track of a file once (or in a loop) through MediaExtractor +
 *  MediaCodec and passes the PCM through a Resampler before emitting it. */
class FileSource(id: String, label: String, private val ctx: Context, val uri: Uri, var loop: Boolean = true)
    : Source(id, label, KIND) {
    override val isClock = false
    companion object { const val KIND = "file" }

    override fun run() {
        while (running) {
            // On failure run returns before the "finished" line, so status keeps the error text,
            // and no retry happens even when loop is set.
            try { decodeOnce() } catch (t: Throwable) { status = "decode failed: ${t.message}"; Elog.e("src/$id", status); return }
            // A clean return from decodeOnce means end of stream, so with loop set the file starts
            // again with a fresh extractor and codec.
            if (!loop) break
        }
        status = "finished"
    }

    private fun decodeOnce() {
        val ex = MediaExtractor()
        // A null descriptor throws IllegalStateException here, which run turns into a failed
        // status.
        val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: error("cannot open file")
        // The try starts here, so a file with no audio track or a decoder that will not start
        // still releases the extractor and the file.
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(pfd.fileDescriptor)
            var track = -1
            var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // Only the first track whose MIME type starts with "audio/" is used; video and
                // later audio tracks are ignored.
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { track = i; fmt = f; break }
            }
            // Besides failing on a file without audio, check smart-casts fmt to non-null for the
            // lines below.
            check(track >= 0 && fmt != null) { "no audio track" }
            ex.selectTrack(track)
            val inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val inCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0); codec.start()
            status = "playing (${inRate} Hz ${inCh}ch)"
            val rs = Resampler(inRate, inCh)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (running) {
                if (!inputDone) {
                    // The timeout is in microseconds (10 ms); a negative index means no input
                    // buffer is free yet, and the next pass tries again.
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val ib = codec.getInputBuffer(ii)!!
                        val n = ex.readSampleData(ib, 0)
                        // A negative read means the track is exhausted, so an empty buffer flagged
                        // end of stream lets the codec flush, and inputDone stops further reads.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                // Negative results such as a format change or a timeout are skipped, and the loop
                // simply polls again.
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                if (oi >= 0) {
                    val ob = codec.getOutputBuffer(oi)!!
                    // The samples are read as little-endian 16-bit PCM, interleaved over inCh
                    // channels.
                    ob.order(ByteOrder.LITTLE_ENDIAN)
                    // info.size is in bytes at two per sample, e.g. 4096 bytes give 2048 shorts,
                    // or 1024 frames for stereo.
                    val n = info.size / 2
                    val samples = ShortArray(n).also { ob.asShortBuffer().get(it) }
                    rs.feed(samples) { stereo -> waitForRoom(); if (running) emit(stereo) }
                    // The samples were copied out above, so the buffer can go back to the codec
                    // right away.
                    codec.releaseOutputBuffer(oi, false)
                    // The end-of-stream check comes after the buffer is fed, so samples that
                    // arrive with the flag are still emitted.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally { try { codec?.stop() } catch (_: Throwable) {}; codec?.release(); ex.release(); try { pfd.close() } catch (_: Throwable) {} }
    }
}
