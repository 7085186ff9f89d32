/*
 * Base for screens: a subclass's build() fills root and registers tickers, rebuild() clears both
 * and runs build() again, and tick() runs every registered updater. A failing build or ticker is
 * logged and contained, so the caller can keep ticking.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.widget.LinearLayout
import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.R

abstract class Panel(val act: Activity) {

    val root: LinearLayout = Ui.column(act)
    /** Updaters run on every tick (meters, route names). */
    val tickers = mutableListOf<() -> Unit>()

    abstract fun build()

    fun rebuild() {
        root.removeAllViews()
        // Drops closures bound to the removed views so they stop being updated.
        tickers.clear()
        try {
            build()
        } catch (t: Throwable) {
            // A bug in one pane must not take the whole app down.
            Elog.e("ui", "panel failed to build: $t")
            root.addView(Ui.card(act, "This screen could not be drawn", null).apply {
                addView(Ui.text(act, t.toString(), 12.5f, R.color.danger, top = 8, mono = true))
                addView(Ui.text(act, "The rest of the app still works. The full trace is on the LOG screen.",
                    12.5f, R.color.text_muted, top = 8))
            })
        }
        // Added after both a successful and a failed build.
        root.addView(Ui.spacer(act, 24))
    }

    fun tick() {
        for (t in tickers) {
            // Each ticker is guarded separately, so one failure does not stop the rest; a
            // persistent failure logs on every tick.
            try { t() } catch (e: Throwable) { Elog.e("ui", "meter update failed: $e") }
        }
    }
}
