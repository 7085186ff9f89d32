package tech.ellavan.audiomaster.engine

import tech.ellavan.audiomaster.net.WavHttpServer

/** Fans the mix out to every connected HTTP client of an embedded
 *  WavHttpServer. Status reads "serving (n listeners)". */
class StreamSink(id: String, label: String, private val server: WavHttpServer) :
    Sink(id, label, KIND) {
    override fun run() {
        status = "serving"
        while (running) {
            val block = take()
            // Each block is converted once and the same bytes go to every client.
            server.broadcast(toPcm16(block))
            // Rebuilt after every block so the listener count follows joins and leaves.
            status = "serving (${server.clientCount()} " +
                "listener${if (server.clientCount() == 1) "" else "s"})"
        }
        status = "stopped"
    }

    companion object { const val KIND = "stream" }
}
