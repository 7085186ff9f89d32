package tech.ellavan.audiomaster.engine

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import tech.ellavan.audiomaster.Elog

/** Scrie engine-ul pe disc ca .wav, cu header pe care îl completăm la stop,
 *  când se știe dimensiunea datelor. */
class FileSink(id: String, label: String, val file: File) : Sink(id, label, KIND) {

    @Volatile
    var bytesWritten = 0L

    override fun run() {
        file.parentFile?.mkdirs()
        val raf = RandomAccessFile(file, "rw")
        try {
            // Truncate so bytes from a longer earlier file cannot remain after the new data.
            raf.setLength(0)
            // A negative dataLen is the placeholder case: both size fields are written near
            // Int.MAX_VALUE.
            raf.write(wavHeader(-1)) // provizoriu, înlocuit la stop
            status = "recording ${file.name}"

            var total = 0L
            while (running) {
                val s = toPcm16(take())
                raf.write(s)
                total += s.size
                bytesWritten = total
            }

            // dimensiunile reale în header
            raf.seek(0)
            // If nothing was recorded, total is 0 and the sizes say so.
            raf.write(wavHeader(total.toInt()))
            status = "saved ${file.name} (${total / 1024} KiB)"
            Elog.i("sink/$id", status)
        } finally {
            // Closed even if a write fails; the header is then not rewritten.
            try { raf.close() } catch (_: Throwable) {}
        }
    }

    companion object {
        const val KIND = "file"

        fun wavHeader(dataLen: Int): ByteArray {
            val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size counts everything after its own 8 bytes: 44 − 8 = 36 header bytes plus
            // the data.
            bb.put("RIFF".toByteArray()); bb.putInt(if (dataLen < 0) Int.MAX_VALUE - 36 else dataLen + 36)
            bb.put("WAVE".toByteArray()); bb.put("fmt ".toByteArray()); bb.putInt(16)
            bb.putShort(1) // PCM
            bb.putShort(2)
            bb.putInt(SR)
            // Byte rate = 48000 × 2 channels × 2 bytes = 192000.
            bb.putInt(192000)
            // Block align = 2 channels × 2 bytes.
            bb.putShort(4)
            bb.putShort(16)
            bb.put("data".toByteArray()); bb.putInt(if (dataLen < 0) Int.MAX_VALUE else dataLen)
            return bb.array()
        }
    }
}
