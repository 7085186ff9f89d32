/*
 * Builds the routing screen from Engine's live lists: a master card with master gain, mixer
 * counters and a meter, mute button and gain slider per output, then one card per source with a
 * switch for each output. Enabled patches also get gain, delay, channel-mode and polarity
 * controls. Every control writes straight to Engine, a sink or a Patch, then calls Engine.save().
 * Changes that alter the layout also call rebuild() so the panel is redrawn from current state.
 * Values that change while the screen is open (counters, meters, device routing) are set by
 * closures added to tickers, not at build time.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.Patch

/**
 * ROUTES: a master strip, then one card per source listing which outputs it
 * is sent to, instead of a grid of every source against every output.
 */
class RoutesPanel(act: Activity) : Panel(act) {

    override fun build() {
        buildSummary()

        // When either list is empty no source cards are built, but the master card above still
        // shows, with zero counts.
        if (Engine.sources.isEmpty() || Engine.sinks.isEmpty()) {
            val empty = Ui.card(act, "Nothing to route yet", null)
            empty.addView(Ui.text(act,
                "Add at least one source on the SOURCES screen and one output on " +
                        "the DEVICES screen. Then every source can be sent to any " +
                        "combination of outputs at once.", 13f, R.color.text_muted,
                top = 8))
            root.addView(empty)
            return
        }

        for (s in Engine.sources) buildSourceCard(s.id, s.label)
    }

    //  master strip

    private fun buildSummary() {
        val card = Ui.card(act, "Master", sub =
                "${Engine.sources.size} source(s) × ${Engine.sinks.size} output(s) · " +
                        "${Engine.activeRouteCount()} active route(s)")

        // The slider runs 0..72 and maps to -48..+24 dB by an offset of 48: a gain of -6 dB sits
        // at position 42, which labels as "-6.0 dB". Stored gains outside that range are clamped
        // by coerceIn for display only.
        card.addView(Ui.sliderRow(act, "Master", 72,
            (Engine.masterGainDb + 48f).toInt().coerceIn(0, 72),
            label = { v -> "%+.1f dB".format(v - 48f) },
            onChange = { v -> Engine.masterGainDb = v - 48f; Engine.save() }))

        // Mixer counters: blocks mixed, blocks hitting the limiter, and frames dropped by all outputs.
        val lim = Ui.text(act, "", 12f, R.color.text_muted, top = 6, mono = true)
        card.addView(lim)
        // Runs on every tick, summing the dropped count over all sinks, so the text reflects the
        // whole output side.
        tickers += {
            val drop = Engine.sinks.sumOf { it.ring.dropped }
            lim.text = "blocks ${Engine.blocksMixed} · limiter ${Engine.clipBlocks} · dropped $drop"
        }

        for (sink in Engine.sinks) {
            val row = Ui.row(act).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP)
                    .also { it.topMargin = Ui.dp(act, 8) }
            }
            row.addView(Ui.text(act, sink.label, 12.5f, R.color.text).apply {
                layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
            })

            val meter = MeterView(act).apply {
                layoutParams = LinearLayout.LayoutParams(
                    Ui.dp(act, 120), Ui.dp(act, 7))
            }
            // Style 2 marks the muted state and style 1 the normal one. rebuild() after the toggle
            // is what swaps the label and style.
            val mute = Ui.button(act, if (sink.muted) "MUTED" else "mute",
                if (sink.muted) 2 else 1) {
                sink.muted = !sink.muted
                Engine.save()
                rebuild()
            }.apply { setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4)) }

            row.addView(meter)
            row.addView(mute)
            card.addView(row)
            // The meter is not filled at build time; it only shows a level once the first tick
            // reads sink.meter.peak.
            tickers += { meter.set(sink.meter.peak) }

            card.addView(Ui.sliderRow(act, "Out", 72,
                (sink.gainDb + 48f).toInt().coerceIn(0, 72),
                label = { v -> "%+.1f dB".format(v - 48f) },
                onChange = { v -> sink.gainDb = v - 48f; Engine.save() }))
        }
        root.addView(card)
    }

    //  per-source card

    private fun buildSourceCard(srcId: String, srcLabel: String) {
        val card = Ui.card(act, srcLabel, "Send this source to:")

        val quick = Ui.row(act)
        quick.addView(Ui.button(act, "All outputs", 1) {
            // The semicolon ends the loop body, so rebuild() runs once, after every output has
            // been set.
            for (k in Engine.sinks) Engine.setRouted(srcId, k.id, true); rebuild()
        })
        quick.addView(Ui.button(act, "None", 1) {
            for (k in Engine.sinks) Engine.setRouted(srcId, k.id, false); rebuild()
        })
        card.addView(quick)

        for (sink in Engine.sinks) {
            // The slider, mode and polarity closures below capture p and write to its fields
            // directly rather than going through Engine.setRouted.
            val p = Engine.patch(srcId, sink.id)

            val row = Ui.tile(act)
            val head = Ui.row(act)
            val sw = SwitchCompat(act).apply {
                isChecked = p.enabled
                // Rebuilding on toggle is what makes the gain, delay and channel controls appear
                // or disappear for this output.
                setOnCheckedChangeListener { _, on -> Engine.setRouted(srcId, sink.id, on); rebuild() }
            }
            head.addView(Ui.text(act, sink.label, 13.5f, R.color.text,
                bold = true).also {
                it.layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
                it.gravity = Gravity.CENTER_VERTICAL
            })
            head.addView(sw)
            row.addView(head)

            // Shows which device the system actually put this output on.
            if (sink is DeviceSink) {
                val routed = Ui.text(act, "", 11.5f, R.color.text_muted, top = 2, mono = true)
                row.addView(routed)
                // Three states: a stopped sink reads "idle", a confirmed one shows its routed
                // device, and anything else shows the device the system chose instead.
                tickers += {
                    routed.text = when {
                        !sink.running -> "idle"
                        sink.confirmed -> "on ${sink.routedName}"
                        else -> "system routed it to ${sink.routedName}"
                    }
                }
            }

            if (p.enabled) {
                row.addView(Ui.sliderRow(act, "Gain", 72,
                    (p.gainDb + 48f).toInt().coerceIn(0, 72),
                    label = { v -> "%+.1f dB".format(v - 48f) },
                    onChange = { v -> p.gainDb = v - 48f; Engine.save() }))

                // Delay uses the slider value directly, 0..500 ms, with no offset.
                row.addView(Ui.sliderRow(act, "Delay", 500, p.delayMs,
                    label = { v -> "$v ms" },
                    onChange = { v -> p.delayMs = v; Engine.save() }))

                val ch = Ui.row(act)
                // The button is created with an empty action and given its real listener next. The
                // chooser preselects the current p.mode, and p.mode also indexes MODE_NAMES for
                // the label.
                val mode = Ui.button(act, Patch.MODE_NAMES[p.mode], 1) {}
                mode.setOnClickListener {
                    Ui.choose(act, "Channels → ${sink.label}", Patch.MODE_NAMES.toList(),
                        p.mode) { p.mode = it; Engine.save(); rebuild() }
                }
                ch.addView(mode)
                ch.addView(Ui.button(act,
                    if (p.invert) "Polarity: inverted" else "Polarity: normal", 1) {
                    p.invert = !p.invert; Engine.save(); rebuild()
                })
                row.addView(ch)

                // The delay slider does not call rebuild(), so this hint only appears or
                // disappears after some other control rebuilds the panel.
                if (p.delayMs > 0) {
                    row.addView(Ui.text(act,
                        "Delaying this feed by ${p.delayMs} ms — use it to line " +
                                "this headset up with a slower one.",
                        11.5f, R.color.text_muted, top = 6))
                }
            }
            card.addView(row)
        }
        root.addView(card)
    }
}
