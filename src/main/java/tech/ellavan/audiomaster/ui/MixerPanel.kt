/*
 * Builds the mixer screen from Engine state: a master card first, then either a placeholder card
 * when there are no sinks or one strip per sink. Each control writes straight into Engine or the
 * sink and then calls Engine.save(). Changes that alter which views exist (mute, EQ toggle,
 * preset, flatten) call rebuild() to redraw the whole panel. Live readouts are closures added to
 * tickers during build, since Panel clears that list on every rebuild.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.EqBank
import tech.ellavan.audiomaster.engine.Sink

/**
 * MIXER: one channel strip per output, each with its own meter, gain, mute
 * and a ten-band equaliser, plus a master trim and a limiter readout.
 */
class MixerPanel(act: Activity) : Panel(act) {

    /**
     * A linked map keeps insertion order, so the chooser lists presets in this order and its index
     * maps back to the right curve. Each array holds ten dB gains, copied by index into the EQ
     * bands, and all lie within the band sliders' ±12 dB range.
     */
    private val presets = linkedMapOf(
        "Flat"  to floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        "Bass boost" to floatArrayOf(8f, 7f, 5f, 2f, 0f, 0f, 0f, 0f, 0f, 0f),
        "Bass cut"   to floatArrayOf(-9f, -7f, -4f, -1f, 0f, 0f, 0f, 0f, 0f, 0f),
        "Voice / podcast" to floatArrayOf(-6f, -5f, -2f, 1f, 3f, 4f, 3f, 1f, -1f, -2f),
        "Loudness"  to floatArrayOf(7f, 5f, 2f, 0f, -1f, -1f, 0f, 2f, 5f, 6f),
        "Treble tame" to floatArrayOf(0f, 0f, 0f, 0f, 0f, -1f, -3f, -5f, -6f, -7f),
    )

    override fun build() {
        buildMaster()
        if (Engine.sinks.isEmpty()) {
            root.addView(Ui.card(act, "No outputs yet", null).apply {
                addView(Ui.text(act, "Add an output on the DEVICES screen and it gets a channel strip here.", 13f,
                    R.color.text_muted, top = 8))
            })
            return
        }
        for (k in Engine.sinks) buildStrip(k)
    }

    private fun buildMaster() {
        val card = Ui.card(act, "Master", "Applied to every output, before its own trim and EQ.")
        // Positions 0..72 map to −48..+24 dB by subtracting 48; for example, −6 dB sits at
        // position 42, and stored gains outside that range are clamped only for display.
        card.addView(Ui.sliderRow(act, "Master", 72, (Engine.masterGainDb + 48).toInt().coerceIn(0, 72),
            { "%+.1f dB".format((it - 48).toFloat()) }) {
            Engine.masterGainDb = (it - 48).toFloat(); Engine.save()
        })
        val lim = Ui.text(act, "", 12f, R.color.text_muted, top = 6, mono = true)
        card.addView(lim)
        // Reads the engine's counters on every tick rather than once, so the line stays current
        // without a rebuild.
        tickers += { lim.text = "limiter engaged on ${Engine.clipBlocks} block(s) · ${Engine.blocksMixed} mixed" }
        card.addView(Ui.text(act,
            "Summing several sources into one headset will exceed full scale; a soft limiter catches it above " +
            "−3 dBFS so it compresses instead of cracking.", 11.5f, R.color.text_muted, top = 8))
        root.addView(card)
    }

    private fun buildStrip(k: Sink) {
        val card = Ui.card(act, k.label, null)
        // Routing + latency line.
        val info = Ui.row(act)
        if (k is DeviceSink) {
            val route = Ui.chip(act, "…", R.color.text_muted)
            info.addView(route)
            // The chip shows "on " once the route is confirmed, "→ " while it is running but
            // unconfirmed, and "idle" when the sink is not running.
            tickers += {
                route.text = if (k.running)
                    "${if (k.confirmed) "on " else "→ "}${k.routedName}" else "idle"
            }
            // Latency is read once at build time, so a newly measured value appears only after the
            // next rebuild.
            val ms = Engine.latencyMs[k.deviceId]
            if (ms != null) info.addView(Ui.chip(act, "${ms.toInt()} ms measured", R.color.accent))
        }
        card.addView(info)

        val meter = MeterView(act)
        card.addView(meter)
        val nums = Ui.text(act, "", 12f, R.color.text_muted, top = 4, mono = true)
        card.addView(nums)
        tickers += {
            meter.set(k.meter.peak)
            nums.text = "peak %6.1f dBFS   rms %6.1f dBFS".format(k.levels.peakDb, k.levels.rmsDb)
        }

        // Uses the same offset-48 mapping as the master slider; 0 dB is position 48.
        card.addView(Ui.sliderRow(act, "Gain", 72, (k.gainDb + 48).toInt().coerceIn(0, 72),
            { "%+.1f dB".format((it - 48).toFloat()) }) { k.gainDb = (it - 48).toFloat(); Engine.save() })

        val buttons = Ui.row(act)
        buttons.addView(Ui.button(act, if (k.muted) "MUTED" else "Mute",
            if (k.muted) 2 else 1) { k.muted = !k.muted; Engine.save(); rebuild() })
        buttons.addView(Ui.button(act, if (k.eq.enabled) "EQ on" else "EQ off",
            if (k.eq.enabled) 0 else 1) {
            // Rebuilds so the band sliders appear or disappear with the new state.
            k.eq.enabled = !k.eq.enabled; k.eq.reset(); Engine.save(); rebuild()
        })
        buttons.addView(Ui.button(act, "Presets", 1) {
            val names = presets.keys.toList()
            // The chooser always preselects index 0 (Flat), not the sink's current curve; the !!
            // holds because names come from the map's own keys.
            Ui.choose(act, "Equaliser preset for ${k.label}", names, 0) { i ->
                val g = presets[names[i]]!!
                for (b in g.indices) k.eq.gains[b] = g[b]
                // The gains were written directly, so recompute() must run before the EQ takes
                // effect; enabling it makes the sliders show after the rebuild.
                k.eq.recompute(); k.eq.enabled = true; Engine.save(); rebuild()
            }
        })
        card.addView(buttons)

        if (k.eq.enabled) {
            card.addView(Ui.text(act, "Ten-band equaliser", 12.5f, R.color.text, top = 12, bold = true))
            for (b in EqBank.FREQS.indices) {
                // Positions 0..24 map to −12..+12 dB; toInt truncates, so a stored 3.5 dB gives
                // 15.5 → 15 and displays as +3 dB.
                card.addView(Ui.sliderRow(act, EqBank.LABELS[b], 24, (k.eq.gains[b] + 12).toInt().coerceIn(0, 24),
                    { "%+.0f dB".format((it - 12).toFloat()) }) { k.eq.setBand(b, (it - 12).toFloat()); Engine.save() })
            }
            card.addView(Ui.button(act, "Flatten", 1) {
                k.eq.flat(); Engine.save(); rebuild()
            })
        }
        root.addView(card)
    }
}
