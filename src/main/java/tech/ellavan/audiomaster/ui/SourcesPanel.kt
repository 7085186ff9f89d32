/*
 * Builds the sources screen from Engine state. It has one card for adding inputs and one that
 * lists the current sources with status, a level meter, a trim slider and per-kind buttons. Every
 * action calls an Engine method and then rebuild(), which redraws the screen rather than editing
 * views in place. App-audio capture first goes through withProjection. Each tile also registers a
 * ticker that refreshes only its status text and meter.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.media.MediaRecorder
import androidx.appcompat.app.AlertDialog
import tech.ellavan.audiomaster.MainActivity
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.FileSource
import tech.ellavan.audiomaster.engine.NetSource
import tech.ellavan.audiomaster.engine.PlaybackCaptureSource
import tech.ellavan.audiomaster.engine.Source
import tech.ellavan.audiomaster.engine.ToneSource

class SourcesPanel(act: Activity) : Panel(act) {

    /** Shortlist — sorted first in the app picker. */
    private val favourites = listOf(
        "org.videolan.vlc", "com.spotify.music", "com.google.android.youtube",
        "com.android.chrome", "com.google.android.apps.youtube.music",
        "tv.twitch.android.app", "com.netflix.mediaclient",
        "com.soundcloud.android", "com.plexapp.android",
        "org.mozilla.firefox", "com.brave.browser")

    override fun build() {
        buildAddCard()
        buildActiveCard()
    }

    private fun buildAddCard() {
        val c = Ui.card(act, "Add a source", "Anything that can feed the matrix.")
        // This is read once per build, so the message and its colour show the grant as it was at
        // the last rebuild.
        val hasProjection = Engine.projection != null
        c.addView(Ui.text(act,
            if (hasProjection)
                "App audio capture is authorised for this session."
            else
                "Capturing another app's output needs the screen-capture permission. " +
                "Android shows its recording warning — that is the only way it grants this.",
            12.5f,
            if (hasProjection) R.color.ok else R.color.text_muted, 8))

        c.addView(Ui.row(act).apply {
            addView(Ui.button(act, "All media apps", 0) {
                // An empty UID list plus the default usages means capture by usage, not by app,
                // and kindName then shows "all media apps".
                withProjection { Engine.addCaptureSource("All media apps", emptyList(), Engine.captureUsagesDefault()); rebuild() }
            })
            addView(Ui.button(act, "Pick apps…", 0) { withProjection { pickApps() } })
        })
        c.addView(Ui.row(act).apply {
            addView(Ui.button(act, "Microphone", 1) { pickMic() })
            addView(Ui.button(act, "Test tone", 1) { Engine.addToneSource(); rebuild() })
        })
        c.addView(Ui.row(act).apply {
            addView(Ui.button(act, "Audio file", 1) { (act as MainActivity).pickAudioFile() })
            addView(Ui.button(act, "Network in (UDP)", 1) {
                Ui.prompt(act, "Listen on UDP port", "9099", true) { v ->
                    Engine.addNetSource(v.toIntOrNull() ?: 9099); rebuild()
                }
            })
        })
        root.addView(c)
    }

    private fun withProjection(then: () -> Unit) {
        val main = act as MainActivity
        // With a grant already held, the action runs at once. Otherwise it is passed to
        // requestProjection as its callback.
        if (Engine.projection != null) then() else main.requestProjection { then() }
    }

    /** App picker: launchable non-system apps plus favourites, favourites first,
     *  the rest sorted by label underneath, multi-select, captured by UID. */
    private fun pickApps() {
        val pm = act.packageManager
        val apps = pm.getInstalledApplications(0)
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 || it.packageName in favourites }
            .sortedWith(compareBy(
                { if (it.packageName in favourites) 0 else 1 },
                { pm.getApplicationLabel(it).toString().lowercase() }))
        if (apps.isEmpty()) { Ui.info(act, "No apps", "Nothing installed that can be captured."); return }

        val labels = apps.map { a ->
            (if (a.packageName in favourites) "★ " else "") + pm.getApplicationLabel(a)
        }
        // The dialog listener writes into this array and the positive button reads it. Its indices
        // line up with apps and labels.
        val checked = BooleanArray(apps.size)
        AlertDialog.Builder(act)
            .setTitle("Capture which apps?")
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, v -> checked[i] = v }
            .setPositiveButton("Add source") { _, _ ->
                val chosen = apps.filterIndexed { i, _ -> checked[i] }
                if (chosen.isEmpty()) return@setPositiveButton
                val name = if (chosen.size == 1) pm.getApplicationLabel(chosen[0]).toString()
                           else "${chosen.size} apps"
                // Apps are captured by UID, and distinct() removes repeats when several chosen
                // packages share a UID. The usage list stays empty because selection is by UID.
                Engine.addCaptureSource(name, chosen.map { it.uid }.distinct(), emptyList())
                rebuild()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun pickMic() {
        val sources = listOf(
            "Default microphone" to MediaRecorder.AudioSource.MIC,
            "Unprocessed (raw)" to MediaRecorder.AudioSource.UNPROCESSED,
            "Voice recognition" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
            "Camcorder" to MediaRecorder.AudioSource.CAMCORDER,
            "Voice call uplink+downlink" to MediaRecorder.AudioSource.VOICE_CALL)
        Ui.choose(act, "Which microphone path?", sources.map { it.first }, 0) { i ->
            (act as MainActivity).ensureMicPermission {
                // The permission check wraps the add, so the source is created only inside
                // ensureMicPermission's callback. The chosen index picks both the recorder
                // constant and the display name.
                Engine.addMicSource(sources[i].second, sources[i].first, null); rebuild()
            }
        }
    }

    private fun buildActiveCard() {
        val c = Ui.card(act, "Sources (${Engine.sources.size})", null)
        if (Engine.sources.isEmpty())
            c.addView(Ui.text(act, "Nothing added yet.", 13f, R.color.text_muted, 8))

        for (s in Engine.sources) {
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, s.label, 14f, R.color.text, bold = true))
            tile.addView(Ui.text(act, kindName(s), 12f, R.color.text_muted, 2))
            val status = Ui.text(act, s.status, 12f, R.color.text_muted, 4, mono = true)
            tile.addView(status)

            val meter = MeterView(act)
            tile.addView(meter)
            // Live tick: status + meter, never the whole list.
            tickers += {
                meter.set(s.meter.peak)
                status.text = s.status
            }

            // The slider's 0–72 range maps to -48…+24 dB. For example, gainDb -6 sets position 42.
            // A stored value outside that range is clamped, so +30 dB shows as 72.
            tile.addView(Ui.sliderRow(act, "Trim", 72,
                (s.gainDb + 48f).toInt().coerceIn(0, 72),
                { v -> "%+.1f dB".format(v - 48f) },
                { v -> s.gainDb = v - 48f; Engine.save() }))

            tile.addView(Ui.row(act).apply {
                if (s is ToneSource)
                    addView(Ui.button(act, "Signal", 1) {
                        val names = listOf("1 kHz tone", "Pink noise", "Sweep 40 Hz → 16 kHz")
                        // The dialog opens on the current mode, and choosing an entry sets mode to
                        // that index.
                        Ui.choose(act, "Test signal", names, s.mode) { i ->
                            s.mode = i
                            // The label follows the chosen mode. Index 0, or any other value,
                            // gives the 1 kHz name.
                            s.label = when (i) { 1 -> "Pink noise"; 2 -> "Sweep"; else -> "Test tone 1 kHz" }
                            Engine.save(); rebuild()
                        }
                    })
                if (s is FileSource)
                    addView(Ui.button(act, if (s.loop) "Loop: on" else "Loop: off", 1) {
                        // rebuild() is what makes the button text switch between on and off.
                        s.loop = !s.loop; rebuild()
                    })
                addView(Ui.button(act, if (s.running) "Stop" else "Start", 1) {
                    // The next rebuild reads s.running again, so the button label follows the new
                    // state.
                    if (s.running) s.stop() else s.start(); rebuild()
                })
                addView(Ui.button(act, "Remove", 2) { Engine.removeSource(s); rebuild() })
            })
            c.addView(tile)
        }

        // These are saved app-capture sources that cannot run until a new screen-capture grant is
        // given. The button asks for the grant, then applyPendingCapture adds them.
        if (Engine.pendingCapture.isNotEmpty()) {
            c.addView(Ui.text(act,
                "${Engine.pendingCapture.size} saved app-audio source(s) are waiting for the " +
                "screen-capture permission — Android cannot restore that grant by itself.",
                12.5f, R.color.warn, 10))
            c.addView(Ui.button(act, "Restore them", 0) {
                (act as MainActivity).requestProjection { Engine.applyPendingCapture(); rebuild() }
            })
        }
        root.addView(c)
    }

    /**
     * Any Source that is not one of the four checked types is shown as "Microphone".
     */
    private fun kindName(s: Source) = when (s) {
        is PlaybackCaptureSource ->
            if (s.uids.isEmpty()) "App audio — all media apps"
            else "App audio — ${s.uids.size} app(s) by UID"
        is NetSource  -> "Network in · udp/${s.port}"
        is FileSource -> "Audio file"
        is ToneSource -> "Signal generator"
        else          -> "Microphone"
    }
}
