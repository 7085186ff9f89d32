/*
 * Shows, from top to bottom, the previous run's crash report when one is stored, the engine log
 * and a live diagnostics readout. The log text and the diagnostics are refreshed by lambdas in
 * tickers, while Clear, Refresh and Dismiss call rebuild() to redraw the whole panel. The crash
 * report can be copied, shared through a chooser or cleared.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import tech.ellavan.audiomaster.Crash
import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.Engine

/**
 * LOG + DIAGNOSTICS. The log is a buffer of the engine's own messages.
 * Diagnostics shows the live engine state: blocks mixed, how often the limiter
 * engaged, and per source/output queue depth, drops and starvation.
 */
class LogPanel(act: Activity) : Panel(act) {

    override fun build() {
        // This runs first so the crash card sits at the top. It adds nothing when there is no
        // report.
        buildCrashCard()
        val card = Ui.card(act, "Engine log", null)

        val top = Ui.row(act)
        top.addView(Ui.button(act, "Clear", 1) {
            // Clearing comes before rebuilding, so the new body shows the empty placeholder.
            Elog.clear(); rebuild() })
        top.addView(Ui.button(act, "Refresh", 1) { rebuild() })
        card.addView(top)

        val body = Ui.text(act, Elog.snapshot().joinToString("\n").ifEmpty { "(nothing logged yet)" },
            11.5f, R.color.text_muted, top = 10, mono = true)
        card.addView(body)
        // Starting at -1 means the first tick always rewrites the body, even for an empty log (0 ≠
        // -1). After that, the text is redrawn only when the entry count changes, for example from
        // 12 to 13.
        var n = -1
        tickers.add {
            val snap = Elog.snapshot()
            if (snap.size != n) {
                n = snap.size
                body.text = snap.joinToString("\n").ifEmpty { "(nothing logged yet)" }
            }
        }
        root.addView(card)

        // Diagnostics --------------------------------------------------------
        val d = Ui.card(act, "Diagnostics", null)
        val live = Ui.text(act, "", 12f, R.color.text_muted, top = 6, mono = true)
        d.addView(live)
        // Unlike the log, this text is rebuilt and reassigned on every tick.
        tickers.add {
            val sb = StringBuilder()
            sb.append("engine: ").append(if (Engine.running) "running" else "stopped").append('\n')
            sb.append("blocks mixed: ").append(Engine.blocksMixed).append('\n')
            sb.append("limiter engaged on: ").append(Engine.clipBlocks).append(" block(s)\n")
            for (s in Engine.sources)
                // Each source gives one line, "src <id> <label> q=<queued> drop=<dropped>".
                // Outputs below add "starve=" as well.
                sb.append("src ").append(s.id).append(' ').append(s.label)
                    .append(" q=").append(s.ring.size()).append(" drop=").append(s.ring.dropped).append('\n')
            for (s in Engine.sinks)
                sb.append("out ").append(s.id).append(' ').append(s.label)
                    .append(" q=").append(s.ring.size()).append(" drop=").append(s.ring.dropped)
                    .append(" starve=").append(s.ring.starved).append('\n')
            live.text = sb.toString()
        }
        root.addView(d)

    }

    /** The previous run's crash report, if there was one. */
    private fun buildCrashCard() {
        // When there is no stored report, the method returns before building anything.
        val report = Crash.last(act) ?: return
        val card = Ui.card(act, "Last crash", "The previous run ended unexpectedly. This is what happened.")
        // A crash can be a long trace; only the first 4000 characters are shown.
        card.addView(Ui.text(act, report.take(4000), 11f, R.color.danger, top = 8, mono = true))
        val row = Ui.row(act)
        row.addView(Ui.button(act, "Copy report", 0) {
            val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The full report is copied here, not the first 4000 characters shown above.
            cm.setPrimaryClip(ClipData.newPlainText("crash", report))
            Toast.makeText(act, "Crash report copied", Toast.LENGTH_SHORT).show()
        })
        row.addView(Ui.button(act, "Share", 1) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Audio Master crash report")
                .putExtra(Intent.EXTRA_TEXT, report)
            // The chooser lets the user pick the receiving app. The extra text carries the
            // untruncated report.
            act.startActivity(Intent.createChooser(send, "Send crash report"))
        })
        row.addView(Ui.button(act, "Dismiss", 1) {
            // The stored report is cleared before rebuild, so the crash card is gone from the
            // redrawn panel.
            Crash.clear(act); rebuild()
        })
        card.addView(row)
        root.addView(card)
    }
}
