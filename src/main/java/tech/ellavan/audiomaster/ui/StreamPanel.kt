/*
 * Builds the streaming panel as three cards, one after another: an HTTP "virtual mic" feed, a list
 * of UDP destinations and a list of file recordings. Every card reads the shared Engine state (its
 * httpServer and its list of sinks) once, when it is built. Each button changes that Engine state
 * and then calls rebuild(), so the screen is redrawn from the new state. Lambdas added to tickers
 * only rewrite status text from live objects, and they never add or remove rows.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.FileSink
import tech.ellavan.audiomaster.engine.StreamSink
import tech.ellavan.audiomaster.engine.UdpSink
import tech.ellavan.audiomaster.net.WavHttpServer

/**
 * Service fan-out: HTTP/WAV, UDP and local recording.
 */
class StreamPanel(act: Activity) : Panel(act) {

    /**
     * Each builder appends its card to root, so this call order is the order of the cards on
     * screen.
     */
    override fun build() {
        buildVirtualMic()
        buildUdp()
        buildRecorder()
    }

    // Publishes the mix at a URL that another machine can turn into a
    // microphone source (see showRecipe).
    private fun buildVirtualMic() {
        val httpServer = Engine.httpServer
        // When no LAN address is found, the placeholder text goes into the shown URLs, the copied
        // URL and the recipe.
        val ip = WavHttpServer.lanIp() ?: "phone-ip"
        val card = Ui.card(
            act,
            "Virtual mic feed",
            "Publishes the routed mix as a live 48 kHz stereo stream.",
        )

        // This is a snapshot taken at build time. The chip, the button label and the click branch
        // all use it, so every toggle has to rebuild before the button can do the opposite action.
        val on = httpServer.running
        card.addView(Ui.chip(act, if (on) "streaming on :${httpServer.port}" else "off",
            if (on) R.color.ok else R.color.text_muted))

        val url = Ui.text(
            act,
            "http://$ip:${httpServer.port}/mic.wav\n" +
                "http://$ip:${httpServer.port}/mic.raw",
            12.5f, R.color.accent, top = 10, mono = true,
        )
        card.addView(url)

        val status = Ui.text(act, "", 12f, R.color.text_muted, top = 4, mono = true)
        card.addView(status)
        // The ticker reads the server state live. For example, running with 2 clients and
        // lastError "x" gives "2 listener(s) · x". With a null error, orEmpty drops the suffix and
        // the text is "2 listener(s)".
        tickers.add {
            status.text = if (httpServer.running) {
                "${httpServer.clientCount()} listener(s)" +
                    httpServer.lastError?.let { " · $it" }.orEmpty()
            } else {
                // While the server is stopped, the last error, if there is one, replaces "not
                // running".
                httpServer.lastError ?: "not running"
            }
        }

        val row = Ui.row(act)
        row.addView(Ui.button(act, if (on) "Stop stream" else "Start stream",
            if (on) 2 else 0) {
            if (on) {
                // Every StreamSink is detached from the Engine before the server stops, not just
                // one.
                Engine.sinks.filterIsInstance<StreamSink>()
                    .forEach { Engine.removeSink(it) }
                httpServer.stop()
            } else if (httpServer.start()) {
                Engine.addStreamSink()
            }
            rebuild()
        })
        row.addView(Ui.button(act, "Port…", 1) {
            Ui.prompt(act, "HTTP port", httpServer.port.toString(), true) {
                // Input that is not a number falls back to 8099. For example, "abc" gives port
                // 8099.
                val p = it.toIntOrNull() ?: 8099
                // The server is stopped and not restarted, so after the rebuild the card shows
                // "off" until Start is pressed on the new port. Its stream sinks go with it, as on
                // Stop.
                Engine.sinks.filterIsInstance<StreamSink>().forEach { Engine.removeSink(it) }
                httpServer.stop()
                httpServer.port = p
                // The new port is saved through Engine.save() before the card is rebuilt.
                Engine.save()
                rebuild()
            }
        })
        card.addView(row)

        val row2 = Ui.row(act)
        row2.addView(Ui.button(act, "Copy URL", 1) {
            val cb = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the .wav URL is copied, not the .raw one.
            cb.setPrimaryClip(ClipData.newPlainText("mic", "http://$ip:${httpServer.port}/mic.wav"))
            Toast.makeText(act, "URL copied", Toast.LENGTH_SHORT).show()
        })
        row2.addView(Ui.button(act, "Open page", 1) {
            // If no app can open the page, the thrown error is caught and a toast is shown.
            try {
                act.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://$ip:${httpServer.port}/")))
            } catch (_: Throwable) {
                Toast.makeText(act, "No browser", Toast.LENGTH_SHORT).show()
            }
        })
        row2.addView(Ui.button(act, "How to use it", 1) {
            showRecipe(ip, httpServer.port)
        })
        card.addView(row2)
        root.addView(card)
    }

    /**
     * The ip and port passed in are written into the command examples, so the text matches the
     * card's URLs.
     */
    private fun showRecipe(ip: String, port: Int) {
        Ui.info(
            act,
            "Make this a microphone",
            """
ON A LINUX PC (PipeWire or PulseAudio)

  pactl load-module module-null-sink sink_name=AndroidMic
  ffmpeg -re -i http://$ip:$port/mic.wav -f pulse AndroidMic

Then choose "Monitor of AndroidMic" as the microphone in Zoom, Discord or OBS.

ON WINDOWS

  Install VB-Cable, then point OBS (Media Source, untick Local file) or ffmpeg at
  http://$ip:$port/mic.wav and output to CABLE Input.

ON THIS PHONE

Android does not let any app publish a fake microphone that other apps on the same phone can select — microphones come from the audio HAL and there is no API, public or hidden, for adding one. Only a rooted build with a modified HAL changes that. Everything else this app does works without root.

The nearest on-device equivalent is already here: route the source to an output and hold the phone near the other device, or use the UDP feed to a PC and back.
            """.trimIndent(),
        )
    }

    private fun buildUdp() {
        val card = Ui.card(act, "UDP feed", "Lower latency than HTTP; raw 16-bit little-endian stereo at 48 kHz.")
        // There is one tile for each UdpSink present at build time. A sink added later appears
        // only after the next rebuild.
        Engine.sinks.filterIsInstance<UdpSink>().forEach { s ->
            val line = Ui.tile(act)
            line.addView(Ui.text(act, s.label, 13.5f, R.color.text, bold = true))
            val st = Ui.text(act, s.status, 12f, R.color.text_muted, top = 2, mono = true)
            line.addView(st)
            // The status text of each tile is refreshed from its sink on every tick.
            tickers.add { st.text = s.status }
            line.addView(Ui.button(act, "Remove", 2) {
                // Removing the sink and then rebuilding drops this tile along with its ticker
                // source.
                Engine.removeSink(s); rebuild()
            })
            card.addView(line)
        }
        card.addView(Ui.button(act, "Add UDP destination", 0) {
            Ui.prompt(act, "Host or IP", "192.168.1.10", false) { host ->
                Ui.prompt(act, "Port", "9099", true) { port ->
                    Engine.addUdpSink(host.ifEmpty { "127.0.0.1" }, port.toIntOrNull() ?: 9099)
                    rebuild()
                }
            }
        })
        // This hint always names port 9099, whatever port was entered for a destination.
        card.addView(Ui.text(
            act,
            "Receive it on a PC with:\n" +
                "  nc -ul 9099 | ffplay -f s16le -ar 48000 -ac 2 -",
            12f, R.color.text_muted, top = 10, mono = true,
        ))
        root.addView(card)
    }

    private fun buildRecorder() {
        val card = Ui.card(act, "Record the mix", "Writes a 48 kHz 16-bit stereo WAV into the app's own folder.")
        Engine.sinks.filterIsInstance<FileSink>().forEach { s ->
            val line = Ui.tile(act)
            line.addView(Ui.text(act, s.file.name, 13.5f, R.color.text, bold = true))
            val st = Ui.text(act, "", 12f, R.color.text_muted, top = 2, mono = true)
            line.addView(st)
            // Integer division rounds down. For example, 1,500,000 bytes is shown as 1464 KiB.
            tickers.add { st.text = "${s.bytesWritten / 1024} KiB · ${s.status}" }
            line.addView(Ui.button(act, "Stop and save", 2) {
                // Stopping a recording is done only by removing its sink from the Engine.
                Engine.removeSink(s); rebuild()
            })
            card.addView(line)
        }
        card.addView(Ui.button(act, "New recording", 0) {
            // addFileSink returns the new sink, and its file path is shown in a long toast.
            val f = Engine.addFileSink()
            Toast.makeText(act, f.file.absolutePath, Toast.LENGTH_LONG).show()
            rebuild()
        })
        card.addView(Ui.text(
            act,
            "Recordings land in Android/data/tech.ellavan.audiomaster/files/recordings/. " +
                "A recording is a sink like any other — route whichever sources you want into it.",
            12f, R.color.text_muted, top = 10,
        ))
        root.addView(card)
    }
}
