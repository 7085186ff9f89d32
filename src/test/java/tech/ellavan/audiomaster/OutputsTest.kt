/*
 * Exercises the STREAM screen's three outputs end to end. Each test adds a tone source, creates
 * the output through the UI, routes the tone to it and starts the engine. The HTTP test then reads
 * the live stream over loopback sockets, the UDP test receives datagrams on a local socket, and
 * the recorder test reads the WAV file back from disk. Audio is judged by its loudest 16-bit
 * sample: the tone peaks at 0.25, about 8192 of 32767, so 8000..8300 allows for rounding.
 * Engine.stop() sits in finally blocks so engine threads end even when an assertion fails.
 */
package tech.ellavan.audiomaster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.FileSink
import tech.ellavan.audiomaster.engine.StreamSink
import tech.ellavan.audiomaster.engine.UdpSink
import java.io.DataInputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** STREAM: the HTTP virtual mic, the UDP feed and the recorder, each carrying a routed tone. */
@RunWith(RobolectricTestRunner::class)
class OutputsTest {
    @Before fun clean() = resetAll()

    @Test fun virtualMicServesStatusPageAndLivePcm() {
        val act = launch()
        val tone = Engine.addToneSource()
        val port = freePort()
        act.click("STREAM")
        // The port is set through the dialog before the stream starts, and the server takes it at
        // once.
        act.click("Port…"); answer(port.toString())
        assertEquals(port, Engine.httpServer.port)
        act.click("Start stream")
        assertTrue(act.shows("streaming on :$port"))
        val sink = Engine.sinks.single() as StreamSink
        Engine.setRouted(tone.id, sink.id, true)
        act.click("Start engine")
        try {
            val status = get(port, "/status").second
            // The status JSON must open with running true, no listeners and the 48000 Hz rate, in
            // that key order.
            assertTrue(status, status.startsWith("{\"running\":true,\"listeners\":0,\"sampleRate\":48000"))
            assertTrue(get(port, "/").second.contains("/mic.wav"))
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.soTimeout = 5000
                s.getOutputStream().write("GET /mic.wav HTTP/1.1\r\n\r\n".toByteArray())
                val input = DataInputStream(s.getInputStream())
                assertTrue(headers(input).contains("Content-Type: audio/wav"))
                // The 44 bytes of the WAV header follow the HTTP headers; the sample rate sits at
                // offset 24.
                val wav = ByteArray(44).also { input.readFully(it) }
                assertEquals("RIFF", String(wav, 0, 4)); assertEquals("WAVE", String(wav, 8, 4))
                assertEquals(48000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
                assertTrue(loudest(input) in 8000..8300) // the tone's 0.25 peak in 16 bits
            }
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.soTimeout = 5000
                s.getOutputStream().write("GET /mic.raw HTTP/1.1\r\n\r\n".toByteArray())
                val input = DataInputStream(s.getInputStream())
                // The raw endpoint sends bare samples, so the stereo 16-bit format appears only in
                // the content type.
                assertTrue(headers(input).contains("audio/L16;rate=48000;channels=2"))
                assertTrue(loudest(input) in 8000..8300)
            }
        } finally { Engine.stop() }
        act.click("Port…"); answer(freePort().toString())     // while streaming: the stream ends with its server
        assertTrue(Engine.sinks.isEmpty())
        // Starting again creates a single fresh StreamSink; stopping then ends the server and
        // removes the sink.
        act.click("Start stream")
        assertTrue(Engine.sinks.single() is StreamSink)
        act.click("Stop stream")
        assertFalse(Engine.httpServer.running)
        assertTrue(Engine.sinks.isEmpty())
    }

    @Test fun udpFeedSendsTheMixAsPcmDatagrams() {
        // Bound to loopback on a free port; each receive waits at most 5 s before throwing.
        val rx = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        rx.use {
            val act = launch()
            val tone = Engine.addToneSource()
            act.click("STREAM")
            act.click("Add UDP destination")
            answer("")
            answer(rx.localPort.toString())
            val u = Engine.sinks.single() as UdpSink
            assertEquals("127.0.0.1", u.host)
            Engine.setRouted(tone.id, u.id, true)
            act.click("Start engine")
            try {
                var peak = 0
                repeat(20) {
                    val p = DatagramPacket(ByteArray(4096), 4096)
                    rx.receive(p)
                    // Every datagram carries exactly one block: 480 frames × 2 channels × 2 bytes
                    // = 1920.
                    assertEquals(1920, p.length)
                    peak = maxOf(peak, loudest(p.data.copyOf(p.length).inputStream(), 1920))
                }
                // The peak is taken over 20 datagrams, so a single quiet stretch cannot fail the
                // check.
                assertTrue(peak in 8000..8300)
            } finally { Engine.stop() }
            act.click("Remove")
            assertTrue(Engine.sinks.isEmpty())
        }
    }

    @Test fun recordingWritesAWavWhoseHeaderIsFixedOnSave() {
        val act = launch()
        val tone = Engine.addToneSource()
        act.click("STREAM")
        act.click("New recording")
        val f = Engine.sinks.single() as FileSink
        Engine.setRouted(tone.id, f.id, true)
        act.click("Start engine")
        // 48000 bytes is a quarter second of 48 kHz stereo 16-bit audio, which runs at 192000
        // bytes per second.
        waitFor { f.bytesWritten > 48000 }
        act.click("Stop and save")
        // The recorder's thread fixes the header once it has written its last block.
        fun header() = f.file.readBytes().let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) to it }
        waitFor { header().let { (h, b) -> h.getInt(40) == b.size - 44 } }
        Engine.stop()
        val (h, bytes) = header()
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the file length less 8 bytes: the RIFF id and the size field itself.
        assertEquals(bytes.size - 8, h.getInt(4))
        assertEquals("data", String(bytes, 36, 4))
        // Only the audio after the 44-byte header is scanned.
        assertTrue(loudest(bytes.inputStream(44, bytes.size - 44), bytes.size - 44) in 8000..8300)
    }

    /**
     * Returns the response head and body, split at the first blank line. readBytes() reads until
     * the server closes the connection, so this returns only for responses that end by closing.
     */
    private fun get(port: Int, path: String): Pair<String, String> =
        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
            s.soTimeout = 5000
            s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            val text = s.getInputStream().readBytes().decodeToString()
            text.substringBefore("\r\n\r\n") to text.substringAfter("\r\n\r\n")
        }

    /**
     * Reads one byte at a time up to and including the blank line, leaving the stream at the first
     * body byte for the WAV or PCM reads that follow.
     */
    private fun headers(input: InputStream): String {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) sb.append(input.read().toChar())
        return sb.toString()
    }

    /** The largest 16-bit little-endian sample in the next [bytes] bytes. */
    private fun loudest(input: InputStream, bytes: Int = 19200): Int {
        // readFully blocks until every byte arrives or the socket's 5 s timeout throws. The
        // default 19200 bytes is 0.1 s of 48 kHz stereo 16-bit audio.
        val b = ByteArray(bytes).also { DataInputStream(input).readFully(it) }
        val s = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return (0 until s.remaining()).maxOf { kotlin.math.abs(s.get(it).toInt()) }
    }
}
