/*
 * Builds the home screen by appending six cards to root, in the order build() calls their
 * builders. Each card reads its data once, at build time, from Engine's fields, SystemInfo
 * snapshots, AudioManager and Bt. After that, only the per-sink meters change, through lambdas
 * added to tickers. The volume sliders are the only controls, and they write straight back to
 * AudioManager. Nothing else on the screen reflects later changes until the panel is built again.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.widget.LinearLayout
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.SystemInfo
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.deviceLabel

/**
 * HOME. One screen with the passive state of this phone's audio: the routing
 * engine, what is playing, who is recording, which outputs are connected, the
 * stream volumes, and a small state block.
 */
class DashboardPanel(act: Activity) : Panel(act) {

    /**
     * Each builder adds its own card to root, so this call order is the top-to-bottom order on
     * screen.
     */
    override fun build() {
        buildEngineCard()
        buildNowPlaying()
        buildNowRecording()
        buildRoute()
        buildVolumes()
        buildQuickFacts()
    }

    private fun buildEngineCard() {
        val c = Ui.card(act, "Routing engine", null)
        val top = Ui.row(act)
        // The label and colour come from Engine.running as read during build, so a later start or
        // stop does not show until the panel is built again.
        top.addView(Ui.chip(act, if (Engine.running) "running" else "stopped",
            if (Engine.running) R.color.ok else R.color.text_muted))
        top.addView(Ui.chip(act, "${Engine.sources.size} sources", R.color.accent))
        top.addView(Ui.chip(act, "${Engine.sinks.size} outputs", R.color.accent))
        top.addView(Ui.chip(act, "${Engine.activeRouteCount()} routes", R.color.accent))
        c.addView(top)

        // This hint appears only when there are no sinks, and in that case the loop below adds
        // nothing.
        if (Engine.sinks.isEmpty()) {
            c.addView(Ui.text(act, "No outputs yet. Open DEVICES and add the headphones or speaker you want to play to.",
                13f, R.color.text_muted, 10))
        }
        for (s in Engine.sinks) {
            val r = Ui.row(act)
            r.layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP).apply { topMargin = Ui.dp(act, 8) }
            val nm = Ui.text(act, s.label, 12.5f, R.color.text)
            // A zero width with weight 1 lets the label take all the space the fixed 110×7 dp
            // meter leaves, which keeps every meter aligned at the right edge.
            nm.layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
            r.addView(nm)
            val m = MeterView(act)
            m.layoutParams = LinearLayout.LayoutParams(Ui.dp(act, 110), Ui.dp(act, 7))
            r.addView(m)
            c.addView(r)
            // The ticker keeps this meter and sink. Each time the tickers run, the meter is set to
            // the sink's current peak, which makes it the only live part of this card.
            tickers.add { m.set(s.meter.peak) }
        }
        root.addView(c)
    }

    private fun buildNowPlaying() {
        // Snapshot taken once per build.
        val play = SystemInfo.nowPlaying(act, Engine.am)
        // The count in the title and the tiles below come from the same snapshot, so they always
        // agree.
        val c = Ui.card(act, "Playing right now (${play.size})",
            "Every app currently producing audio on this phone.")
        if (play.isEmpty()) c.addView(Ui.text(act, "Nothing is playing.", 13f, R.color.text_muted, 8))
        for (p in play) {
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, p.app, 13.5f, R.color.text, bold = true))
            // The second line is "usage · content", and " · device" is added only when the device
            // field is not "-".
            tile.addView(Ui.text(act, "${p.usage} · ${p.content}${if (p.device != "-") " · ${p.device}" else ""}",
                12f, R.color.text_muted, 2))
            c.addView(tile)
        }
        c.addView(Ui.text(act, "Anything listed as media can be captured and re-routed from the SOURCES screen.",
            11.5f, R.color.text_muted, 10))
        root.addView(c)
    }

    private fun buildNowRecording() {
        // This is read once per build, like the playing list, so the count and the tiles match.
        val rec = SystemInfo.nowRecording(act, Engine.am)
        val c = Ui.card(act, "Using the microphone (${rec.size})", null)
        if (rec.isEmpty()) c.addView(Ui.text(act, "Nothing is recording.", 13f, R.color.text_muted, 8))
        for (r in rec) {
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, r.app, 13.5f, R.color.text, bold = true))
            tile.addView(Ui.text(act, "${r.source} · ${r.device}", 12f, R.color.text_muted, 2))
            c.addView(tile)
        }
        root.addView(c)
    }

    /** Connected outputs (telephony excluded); outputs already used by a sink are highlighted. */
    private fun buildRoute() {
        // Telephony outputs are dropped before counting, so the title's number excludes them too.
        val outs = Engine.am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY }
        val c = Ui.card(act, "Connected outputs (${outs.size})", null)
        var row = Ui.row(act)
        row.layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP)
        var i = 0
        for (d in outs) {
            // A device is highlighted only if some DeviceSink has the same deviceId. Sinks of
            // other types never mark a device as used.
            val used = Engine.sinks.filterIsInstance<DeviceSink>().any { it.deviceId == d.id }
            // Two chips per row.
            if (i > 0 && i % 2 == 0) {
                // The current row is flushed before the third, fifth and later chips. For example,
                // i=0 and 1 fill the first row, and i=2 starts the second.
                c.addView(row)
                row = Ui.row(act)
            }
            row.addView(Ui.chip(act, deviceLabel(d), if (used) R.color.ok else R.color.text_muted))
            i++
        }
        // This adds the last, possibly partial, row. With no outputs it adds one empty row.
        c.addView(row)
        // Only mx.known decides which of the two texts is shown. mx.value is used only when it is
        // known.
        val mx = Bt.maxConnectedAudioDevices(act)
        c.addView(Ui.text(act,
            if (mx.known)
                "Up to ${mx.value} Bluetooth device(s) may be CONNECTED at once — which is not the same as how many can play at once. DEVICES has the measured answer."
            else
                "The connected-device limit is not readable on this phone. DEVICES can measure what actually happens instead.",
            12.5f, R.color.text_muted, 10))
        root.addView(c)
    }

    private fun buildVolumes() {
        val c = Ui.card(act, "System volumes", "The real Android stream volumes, live.")
        for (v in SystemInfo.streams(Engine.am)) {
            val lab = Ui.text(act, "${v.name}   ${v.cur}/${v.max}", 12.5f, R.color.text_muted, top = 8)
            c.addView(lab)
            // The slider spans up to v.max and starts at v.cur. The lambda receives each new
            // position.
            val s = Ui.slider(act, v.max, v.cur) {
                try {
                    // Positions below the stream's minimum are raised to it. For example, with min
                    // 1, dragging to 0 sets 1 and the label shows 1. A flags value of 0 asks for
                    // no system volume UI.
                    Engine.am.setStreamVolume(v.id, it.coerceAtLeast(v.min), 0)
                    lab.text = "${v.name}   ${it.coerceAtLeast(v.min)}/${v.max}"
                } catch (_: SecurityException) {
                    lab.text = "${v.name}   locked by Do Not Disturb"
                }
            }
            s.layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP)
            c.addView(s)
        }
        root.addView(c)
    }

    /**
     * The "state of your phone" block: label/value rows from the live audio state.
     */
    private fun buildQuickFacts() {
        val c = Ui.card(act, "State", null)
        // Each label/value pair becomes one row. The value sits at the right in monospace, and the
        // weighted label fills the rest.
        for (f in SystemInfo.liveState(Engine.am)) {
            val r = Ui.row(act)
            r.layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP).apply { topMargin = Ui.dp(act, 5) }
            val l = Ui.text(act, f.label, 12.5f, R.color.text_muted)
            l.layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
            r.addView(l)
            r.addView(Ui.text(act, f.value, 12.5f, R.color.text, mono = true))
            c.addView(r)
        }
        root.addView(c)
    }
}
