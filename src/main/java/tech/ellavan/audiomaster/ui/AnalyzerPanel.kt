/*
 * Builds two cards onto the panel's root: a live spectrum for one chosen source or output, and a
 * latency probe for each device output with delay suggestions. The spectrum card registers a
 * ticker that on each tick redraws Engine.analyser.levels and prints the chosen point's peak and
 * rms. The choice lives in Engine.analyseTarget and takes effect through rebuild(). A measurement
 * waits for mic permission, runs on a background thread, and posts its result back to the main
 * looper, which stores it in Engine.latencyMs, saves and rebuilds. The suggestions and apply
 * button use those stored values, so they appear only once two outputs are measured.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import tech.ellavan.audiomaster.MainActivity
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.LatencyProbe

/** Live spectrum of a chosen source or output, and a latency probe for the device outputs. */
class AnalyzerPanel(act: Activity) : Panel(act) {

    override fun build() {
        buildSpectrum()
        buildLatency()
    }

    private fun buildSpectrum() {
        // Sources come before sinks, so an index picked in the chooser maps straight back to an id
        // through the same list.
        val targets = buildList {
            Engine.sources.forEach { add(it.id to "source: ${it.label}") }
            Engine.sinks.forEach { add(it.id to "output: ${it.label}") }
        }

        val card = Ui.card(act, "Spectrum", "40 log-spaced bands, 30 Hz to 18 kHz.")
        if (targets.isEmpty()) {
            card.addView(Ui.text(act, "Add a source or an output first — there is nothing to look at yet.",
                13f, R.color.text_muted, top = 8))
            root.addView(card)
            return
        }
        // A stored target that no longer exists, or was never set, falls back to the first entry,
        // so the label lookup below finds a match.
        if (targets.none { it.first == Engine.analyseTarget }) Engine.analyseTarget = targets.first().first

        val targetLabel = targets.firstOrNull { it.first == Engine.analyseTarget }?.second ?: "-"
        card.addView(Ui.button(act, "Measuring: $targetLabel", 1) {
            Ui.choose(act, "Analyse which point?", targets.map { it.second },
                targets.indexOfFirst { it.first == Engine.analyseTarget }.coerceAtLeast(0)) {
                Engine.analyseTarget = targets[it].first
                rebuild()
            }
        })

        val spectrum = SpectrumView(act)
        card.addView(spectrum)
        val levelText = Ui.text(act, "", 12f, R.color.text_muted, top = 6, mono = true)
        card.addView(levelText)

        // The ticker looks the id up among sources first, then sinks. If neither matches, the
        // level text keeps its last value.
        tickers.add {
            spectrum.update(Engine.analyser.levels)
            val levels = Engine.sources.firstOrNull { it.id == Engine.analyseTarget }?.levels
                ?: Engine.sinks.firstOrNull { it.id == Engine.analyseTarget }?.levels
            if (levels != null)
                levelText.text = "peak %6.1f dBFS    rms %6.1f dBFS".format(levels.peakDb, levels.rmsDb)
        }
        if (!Engine.running)
            card.addView(Ui.text(act,
                "The engine is stopped, so nothing is flowing through this point yet.", 12f,
                R.color.warn, top = 8))
        root.addView(card)
    }

    private fun buildLatency() {
        val card = Ui.card(act, "Latency probe",
            "Plays a short tone out of one output and listens for it on the microphone.")
        card.addView(Ui.text(act,
            "Put the headphones on the phone's microphone, turn them up, keep the room quiet, and " +
                "measure each one. The figure is the whole round trip — output, air and microphone — " +
                "so the absolute number is larger than the output alone. The DIFFERENCE between two " +
                "outputs is accurate, and that difference is the delay to dial into the faster one on " +
                "the ROUTES screen.",
            12.5f, R.color.text_muted, top = 8))

        // Only DeviceSink outputs carry the deviceId that the probe plays through and that results
        // are keyed by. Other sink types get no tile.
        val sinks = Engine.sinks.filterIsInstance<DeviceSink>()
        if (sinks.isEmpty()) {
            card.addView(Ui.text(act, "Add an output on the DEVICES screen first.", 13f,
                R.color.warn, top = 10))
            root.addView(card)
            return
        }

        val result = Ui.text(act, "", 12.5f, R.color.text_muted, top = 10, mono = true)
        sinks.forEach { sink ->
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, sink.label, 13.5f, R.color.text, bold = true))
            val known = Engine.latencyMs[sink.deviceId]
            tile.addView(Ui.text(act,
                if (known != null) "%.1f ms round trip".format(known) else "not measured",
                12.5f, if (known != null) R.color.accent else R.color.text_muted, top = 2, mono = true))
            tile.addView(Ui.button(act, "Measure", 0) {
                // The probe records with the mic, so the permission must be settled first.
                (act as MainActivity).ensureMicPermission {
                    result.text = "measuring ${sink.label} — playing a tone…"
                    val probe = LatencyProbe(Engine.am, sink.deviceId)
                    // measure() runs on this worker thread, and views are touched only inside the
                    // block posted to the main looper.
                    Thread({
                        val r = probe.measure()
                        Handler(Looper.getMainLooper()).post {
                            if (r.ok) {
                                Engine.latencyMs[sink.deviceId] = r.roundTripMs
                                Engine.save()
                                result.text = "%s: %.1f ms (%s)".format(sink.label, r.roundTripMs, r.confidence)
                                // Rebuilding redraws each tile with the stored figure and
                                // recomputes the sync suggestion below.
                                rebuild()
                            } else {
                                result.text = r.detail
                            }
                        }
                    }, "latency-probe").start()
                }
            })
            card.addView(tile)
        }
        card.addView(result)

        // The alignment suggestion: delay everything to match the slowest path.
        val measured = sinks.filter { Engine.latencyMs.containsKey(it.deviceId) }
        if (measured.size >= 2) {
            // The !! lookups rely on measured being filtered by containsKey.
            val slowest = measured.maxBy { Engine.latencyMs[it.deviceId]!! }
            val maxMs = Engine.latencyMs[slowest.deviceId]!!
            card.addView(Ui.text(act, "Sync suggestion", 13f, R.color.text, top = 14, bold = true))
            measured.forEach { sink ->
                val own = Engine.latencyMs[sink.deviceId]!!
                // The difference is truncated, not rounded. With the slowest at 180.4 ms and this
                // output at 142.9 ms, the gap is 37.5, so the delay is 37 ms. The slowest output
                // itself gets 0 and takes the first branch.
                val need = (maxMs - own).toInt()
                if (need <= 0) card.addView(Ui.text(act,
                    "${sink.label}: slowest — leave at 0 ms", 12.5f, R.color.text_muted, top = 4))
                else card.addView(Ui.text(act,
                    "${sink.label}: delay by $need ms to match ${slowest.label}", 12.5f,
                    R.color.text_muted, top = 4))
            }
            card.addView(Ui.button(act, "Apply these delays to every route", 0) {
                var applied = 0
                measured.forEach { sink ->
                    val need = (maxMs - Engine.latencyMs[sink.deviceId]!!).toInt().coerceIn(0, 500)
                    Engine.sources.forEach { src ->
                        Engine.patch(src.id, sink.id).delayMs = need
                        applied++
                    }
                }
                // The delays are saved before rebuild(), so the new trims are stored before the
                // panel is redrawn.
                Engine.save()
                Ui.info(act, "Delays applied", "Set the trim on $applied route(s) so every " +
                    "measured output lands together.")
                rebuild()
            })
        }
        root.addView(card)
    }
}
