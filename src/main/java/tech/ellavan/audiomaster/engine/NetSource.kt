package tech.ellavan.audiomaster.engine

import tech.ellavan.audiomaster.Elog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Network PCM: listens for raw s16le samples over UDP and emits them in blocks of 960. */
class NetSource(id: String, label: String, val port: Int) : Source(id, label, KIND) {
    companion object { const val KIND = "net" }
    private var sock: DatagramSocket? = null
    /**
     * acc and accN persist across packets, so a 960-sample block may span several datagrams and
     * leftovers carry over.
     */
    private var acc = FloatArray(FRAMES * 2); private var accN = 0

    override fun run() {
        // The 500 ms timeout lets the loop re-check running while no packets arrive.
        val s = DatagramSocket(port).also { it.soTimeout = 500 }
        sock = s
        status = "listening on udp/$port"
        Elog.i("src/$id", status)
        // Up to 4096 bytes, or 2048 samples, per datagram; longer datagrams are cut to this size.
        val pkt = DatagramPacket(ByteArray(4096), 4096)
        try {
            while (running) {
                // A receive that stop() woke by closing the socket ends the loop as a stop, not a failure.
                try { s.receive(pkt) } catch (_: SocketTimeoutException) { continue } catch (e: SocketException) { if (running) throw e; break }
                val buf = ByteBuffer.wrap(pkt.data, 0, pkt.length).order(ByteOrder.LITTLE_ENDIAN)
                // A trailing odd byte is dropped.
                while (buf.remaining() >= 2) {
                    // Scaling by 32768 maps −32768 to −1.0 and 32767 to just under 1.0.
                    acc[accN++] = buf.short / 32768f
                    // Copy, because acc is reused for the next block.
                    if (accN == FRAMES * 2) { emit(acc.copyOf()); accN = 0 }
                }
            }
        } finally { try { s.close() } catch (_: Throwable) {}; sock = null; status = "stopped" }
    }

    /**
     * Closing the socket wakes a blocked receive at once instead of waiting out the timeout.
     */
    override fun stop() { running = false; try { sock?.close() } catch (_: Throwable) {} ; super.stop() }
}
