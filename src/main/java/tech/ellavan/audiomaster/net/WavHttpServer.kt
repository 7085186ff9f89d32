/*
 * Runs a small blocking HTTP server that sends the PCM chunks passed to broadcast to every
 * connected streaming listener. start opens the ServerSocket and starts an accept thread. Each
 * accepted socket gets its own thread, which reads the request line and then either streams audio
 * or answers once with status JSON or an HTML page. broadcast and the per-listener threads share
 * the clients list and each listener's bounded queue: broadcast enqueues chunks, and the listener
 * thread dequeues and writes them. The running flag is set by start and cleared by stop, and it
 * ends both the accept loop and every streaming loop.
 */
package tech.ellavan.audiomaster.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import tech.ellavan.audiomaster.Elog

/**
 * Serves the routed mix over the LAN so another machine can use it as a
 * virtual microphone, e.g.:
 *
 *   ffmpeg -re -i http://PHONE_IP:PORT/mic.wav -f pulse AndroidMic
 *   -> then pick "AndroidMic" as the microphone in Zoom/Discord/OBS
 *
 * Endpoints:
 *   GET /        landing page with copy-paste PC commands
 *   GET /mic.wav streaming WAV (s16le 48 kHz stereo) — for ffmpeg/VLC
 *   GET /mic.raw headerless s16le PCM                — for raw pipelines
 *   GET /status  {"running":true,"listeners":N,...}
 */
class WavHttpServer(var port: Int) {

    /**
     * Volatile because the accept and client threads read it while whichever thread calls start or
     * stop writes it.
     */
    @Volatile var running: Boolean = false
        private set
    @Volatile var lastError: String? = null

    private val clients = CopyOnWriteArrayList<Client>()
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null

    fun clientCount() = clients.size

    fun start(): Boolean {
        // A second call leaves the existing socket and thread in place and reports success.
        if (running) return true
        return try {
            val s = ServerSocket(port)
            s.reuseAddress = true
            server = s
            // running must be true before the accept thread starts, because acceptLoop exits at
            // once if it reads false.
            running = true
            lastError = null
            acceptThread = Thread({ acceptLoop(s) }, "wav-http").apply { start() }
            Elog.i("http", "virtual-mic stream server up on port $port")
            true
        } catch (e: Throwable) {
            // The failure text, such as a port already in use, is kept in lastError so callers can
            // show it.
            lastError = e.message ?: e.toString()
            Elog.e("http", "cannot listen on $port: $lastError")
            running = false
            false
        }
    }

    fun stop() {
        // Clearing running first makes acceptLoop treat the exception from close as a shutdown
        // rather than an error. It also lets each streaming loop exit within its one-second poll.
        running = false
        try { server?.close() } catch (_: Throwable) {}
        server = null
        for (c in clients) {
            // Closing the socket unblocks a listener thread stuck in write. That thread's finally
            // block then removes the client again, which does nothing on the already cleared list.
            c.alive = false
            try { c.sock.close() } catch (_: Throwable) {}
        }
        clients.clear()
        acceptThread = null
        Elog.i("http", "stream server stopped")
    }

    /**
     * Every listener's queue holds a reference to the same array, so later changes to it would
     * show up in chunks not yet sent.
     */
    fun broadcast(pcm: ByteArray) {
        for (c in clients) {
            // Removing while iterating works because CopyOnWriteArrayList iterates over a
            // snapshot.
            if (!c.alive) { clients.remove(c); continue }
            // When a listener's 96-chunk queue is full, its oldest chunk is dropped to make room
            // for the new one, so its delay stays bounded instead of growing.
            if (!c.q.offer(pcm)) {
                c.q.poll()                       // drop oldest, keep live
                c.q.offer(pcm)
            }
        }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (running) {
            // accept blocks until a connection arrives. Closing the server socket in stop makes it
            // throw, and the loop then returns, logging only if running is still true.
            val sock = try { s.accept() } catch (e: Throwable) {
                if (running) Elog.w("http", "accept failed: ${e.message}")
                return
            }
            // Each connection gets its own unpooled thread.
            Thread({ serve(sock) }, "wav-client").start()
        }
    }

    private fun serve(sock: Socket) {
        try {
            sock.tcpNoDelay = true
            val reader = BufferedReader(InputStreamReader(sock.getInputStream()))
            // A client that closes before sending a request line gets no response.
            val first = reader.readLine() ?: run { sock.close(); return }
            val parts = first.split(" ")
            // For "GET /mic.wav HTTP/1.1" the split gives three parts, and parts[1] is "/mic.wav".
            // A line with no space falls back to "/", which serves the landing page.
            val path = if (parts.size > 1) parts[1] else "/"
            // drain headers
            var line: String?
            do { line = reader.readLine() } while (!line.isNullOrEmpty())
            val out = sock.getOutputStream()

            when {
                // Prefix matching means "/mic.wav?x=1" also streams.
                path.startsWith("/mic.wav") -> streamAudio(sock, out, wav = true)
                path.startsWith("/mic.raw") || path.startsWith("/mic.pcm") ->
                    streamAudio(sock, out, wav = false)
                path.startsWith("/status") -> {
                    // The rate, channel count and format are fixed literals matching
                    // streamingWavHeader.
                    val json = "{\"running\":true,\"listeners\":${clients.size}," +
                            "\"sampleRate\":48000,\"channels\":2," +
                            "\"format\":\"s16le\"}"
                    val body = json.toByteArray()
                    out.write(header(200, "application/json", body.size))
                    out.write(body); out.flush(); sock.close()
                }
                else -> {
                    val body = landingPage().toByteArray()
                    out.write(header(200, "text/html; charset=utf-8", body.size))
                    out.write(body); out.flush(); sock.close()
                }
            }
        } catch (_: Throwable) {
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    private fun streamAudio(sock: Socket, out: OutputStream, wav: Boolean) {
        // The client is registered before the response headers are written, so broadcast may
        // already be queuing audio while they go out.
        val client = Client(sock, out)
        clients.add(client)
        Elog.i("http", "listener attached (${clients.size} total)")
        try {
            out.write(
                ("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: ${if (wav) "audio/wav" else "audio/L16;rate=48000;channels=2"}\r\n" +
                        "Cache-Control: no-store, no-cache\r\nPragma: no-cache\r\n" +
                        "Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n"
                        ).toByteArray()
            )
            // Only /mic.wav gets the RIFF header. Raw clients receive bare PCM right after the
            // HTTP headers.
            if (wav) out.write(streamingWavHeader())
            out.flush()
            while (running && client.alive) {
                // The one-second timeout lets the loop recheck running and alive even when no
                // audio arrives.
                val chunk = client.q.poll(1, TimeUnit.SECONDS) ?: continue
                out.write(chunk)
                out.flush()
            }
        } catch (_: Throwable) {
            // listener gone — fine
        } finally {
            // Runs on a normal exit and on a write failure alike, so a dead listener always leaves
            // the list.
            client.alive = false
            clients.remove(client)
            try { sock.close() } catch (_: Throwable) {}
            Elog.i("http", "listener detached (${clients.size} left)")
        }
    }

    /**
     * Only called with 200 here. Content-Length tells the client where the one-shot body ends.
     */
    private fun header(code: Int, type: String, len: Int): ByteArray =
        ("HTTP/1.1 $code OK\r\nContent-Type: $type\r\nContent-Length: $len\r\n" +
                "Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n").toByteArray()

    /** 44-byte WAV header with max/unknown sizes (live stream). */
    private fun streamingWavHeader(): ByteArray {
        // Format 1 is PCM with 2 channels at 48000 Hz and 16 bits. The byte rate is 48000 × 2 × 2
        // = 192000 and the block align is 2 × 2 = 4. The RIFF and data sizes are set near
        // Int.MAX_VALUE because the stream length is unknown.
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()); h.putInt(Int.MAX_VALUE)
        h.put("WAVE".toByteArray()); h.put("fmt ".toByteArray())
        h.putInt(16); h.putShort(1)
        h.putShort(2); h.putInt(48000)
        h.putInt(192000); h.putShort(4)
        h.putShort(16); h.put("data".toByteArray()); h.putInt(Int.MAX_VALUE - 44)
        return h.array()
    }

    private fun landingPage(): String {
        // Without a usable IPv4 address, the page shows a placeholder host in its URLs.
        val ip = lanIp() ?: "PHONE-IP"
        val base = "http://$ip:$port"
        return """<!doctype html><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>Audio Master — live feed</title>
<style>body{font:15px/1.6 system-ui,sans-serif;max-width:44rem;margin:2rem auto;padding:0 1rem;
background:#0c1117;color:#e6edf6}code,pre{background:#151d27;border:1px solid #293544;border-radius:6px}
pre{padding:.7rem;overflow-x:auto}code{padding:.1rem .35rem}h1{font-size:1.3rem}a{color:#5296ff}</style>
<h1>Audio Master — live feed</h1>
<p>This phone is streaming its routed mix at 48&nbsp;kHz stereo, signed 16-bit.</p>
<p><audio controls src="/mic.wav" style="width:100%"></audio></p>
<ul>
<li>WAV stream: <code>$base/mic.wav</code></li>
<li>Headerless PCM: <code>$base/mic.raw</code></li>
<li>Status JSON: <code>$base/status</code></li>
</ul>
<h2>Turn it into a real microphone on a PC</h2>
<p><b>Linux (PipeWire / PulseAudio)</b></p>
<pre>pactl load-module module-null-sink sink_name=AndroidMic \
      sink_properties=device.description=AndroidMic
ffmpeg -re -i $base/mic.wav -f pulse AndroidMic</pre>
<p>Then pick <b>Monitor of AndroidMic</b> as the microphone in Zoom, Discord, OBS.</p>
<p><b>Windows</b> — install VB-Cable, then:</p>
<pre>ffmpeg -re -i $base/mic.wav -f dshow -i dummy \
   -f wav "audio=CABLE Input (VB-Audio Virtual Cable)"</pre>
<p>Or, simplest of all: <b>OBS → Sources → Media Source</b>, untick <i>Local file</i>,
paste the WAV URL, and use OBS's virtual camera/audio.</p>
"""}

    private class Client(val sock: Socket, val out: OutputStream) {
        /**
         * Holds up to 96 chunks before broadcast starts dropping the oldest.
         */
        val q = ArrayBlockingQueue<ByteArray>(96)
        @Volatile var alive = true
    }

    companion object {
        /**
         * Returns the first address without a colon, meaning IPv4, on any up, non-loopback
         * interface. Enumeration order decides which one wins when there are several, and any
         * exception yields null.
         */
        fun lanIp(): String? = try {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { it != null && !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
                ?.hostAddress
        } catch (_: Throwable) { null }
    }
}
