package tech.ellavan.audiomaster.engine

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import tech.ellavan.audiomaster.Elog

/** PCM16 datagrams to a fixed host:port. Status "network error: ..." on failure. */
class UdpSink(
    id: String, label: String,
    val host: String,
    val port: Int,
) : Sink(id, label, KIND) {
    override fun run() {
        // Created outside the try so the finally block can always close it.
        val sock = DatagramSocket()
        try {
            // Resolved once per run, so an address change takes effect only after a restart.
            val dst = InetAddress.getByName(host)
            status = "sending to $host:$port"
            Elog.i("sink/$id", status)
            while (running) {
                val pkt = toPcm16(take())
                sock.send(DatagramPacket(pkt, pkt.size, dst, port))
            }
            status = "stopped"
        } catch (t: Throwable) {
            status = "network error: ${t.message}"
            Elog.e("sink/$id", status)
        } finally {
            // A failing close is ignored; a network error stays the status.
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    companion object { const val KIND = "udp" }
}
