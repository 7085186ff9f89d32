/*
 * Builds a read-only status screen by appending cards to the inherited root: permissions, three
 * lists of SystemInfo rows, Bluetooth, effects and an about card. Each section reads its data once
 * while the panel is built, so what is shown is a snapshot until the panel is built again. Row
 * lists from SystemInfo and Bt all go through stateRow, which picks the value colour from the
 * row's three-state good flag. Tiles for missing permissions get a Grant button that passes the
 * request to MainActivity.
 */
package tech.ellavan.audiomaster.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import tech.ellavan.audiomaster.MainActivity
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.SystemInfo
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.Engine

/** Overview of permissions, audio hardware, Bluetooth audio and platform effects. */
class SystemPanel(act: Activity) : Panel(act) {

    /**
     * Each helper appends its card to root, so the order of these calls is the order of the cards
     * on screen.
     */
    override fun build() {
        buildPermissions()

        rows("Audio hardware", SystemInfo.audioProperties(Engine.am),
            "The native rate and buffer are the fast path. An app that matches them avoids a resample.")
        rows("Platform features", SystemInfo.features(act), null)
        rows("Spatial audio", SystemInfo.spatializer(Engine.am), null)
        bluetooth()
        effects()
        about()
    }

    /**
     * For these rows a false value is drawn in the muted text colour, so it reads as neutral
     * rather than as a warning; the Bluetooth card passes warn instead.
     */
    private fun rows(title: String, list: List<SystemInfo.Row>, sub: String?) {
        val c = Ui.card(act, title, sub)
        for (r in list) c.addView(stateRow(r.label, r.value, r.good, R.color.text_muted))
        root.addView(c)
    }

    /** Label/value line; the value is coloured by [good], using [badColor] when it is false. */
    private fun stateRow(label: String, value: String, good: Boolean?, badColor: Int): LinearLayout {
        val row = Ui.row(act).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP).apply { topMargin = Ui.dp(act, 5) }
        }
        row.addView(Ui.text(act, label, 12.5f, R.color.text_muted).apply {
            layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
        })
        // Example: good true gives ok, false gives badColor, and null gives plain text, meaning
        // the row makes no judgement.
        row.addView(Ui.text(act, value, 12.5f,
            when (good) { true -> R.color.ok; false -> badColor; null -> R.color.text },
            mono = true))
        return row
    }

    private fun buildPermissions() {
        data class P(val perm: String, val label: String, val why: String)

        val card = Ui.card(act, "Permissions",
            "What the app is allowed to do right now.")

        val items = mutableListOf(P(Manifest.permission.RECORD_AUDIO,
            "Microphone / capture",
            "Required for BOTH the microphone and capturing another app's output — " +
            "Android treats them as the same thing."))
        // BLUETOOTH_CONNECT is added only from API 31 and POST_NOTIFICATIONS only from API 33. On
        // older levels their tiles are left out, so the list holds one to three entries.
        if (Build.VERSION.SDK_INT >= 31)
            items += P(Manifest.permission.BLUETOOTH_CONNECT, "Bluetooth",
                "Needed to list paired headsets and read their state.")
        if (Build.VERSION.SDK_INT >= 33)
            items += P(Manifest.permission.POST_NOTIFICATIONS, "Notifications",
                "The engine runs as a foreground service and shows an ongoing notification.")

        for (it in items) {
            val granted = ContextCompat.checkSelfPermission(act, it.perm) ==
                PackageManager.PERMISSION_GRANTED
            val tile = Ui.tile(act)
            val row = Ui.row(act)
            row.addView(Ui.text(act, it.label, 13.5f, R.color.text, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
            })
            row.addView(Ui.chip(act, if (granted) "granted" else "not granted",
                if (granted) R.color.ok else R.color.warn))
            tile.addView(row)
            tile.addView(Ui.text(act, it.why, 12f, R.color.text_muted, top = 4))
            /**
             * The button is added only when the permission is missing. The else branch handles
             * POST_NOTIFICATIONS, the only other entry that can reach it.
             */
            if (!granted) tile.addView(Ui.button(act, "Grant", 0) {
                when (it.perm) {
                    // The microphone request is given rebuild as its callback, so the panel is
                    // redrawn after it; the Bluetooth and notification requests are given no
                    // callback here.
                    Manifest.permission.RECORD_AUDIO         -> (act as MainActivity).ensureMicPermission { rebuild() }
                    Manifest.permission.BLUETOOTH_CONNECT    -> (act as MainActivity).requestBluetooth()
                    else                                     -> (act as MainActivity).requestNotifications()
                }
            })
            card.addView(tile)
        }

        // Capture authorisation is read from whether Engine.projection is non-null, not from a
        // permission check. It has no Grant button, and a missing projection is shown muted rather
        // than as a warning.
        val proj = Engine.projection != null
        val tile = Ui.tile(act)
        val row = Ui.row(act)
        row.addView(Ui.text(act, "Screen capture (app audio)", 13.5f, R.color.text, bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(0, Ui.WRAP, 1f)
        })
        row.addView(Ui.chip(act, if (proj) "authorised" else "not authorised",
            if (proj) R.color.ok else R.color.text_muted))
        tile.addView(row)
        tile.addView(Ui.text(act,
            "Granted per session only — Android cannot remember it, so it is asked for again each time app audio is captured.",
            12f, R.color.text_muted, top = 4))
        card.addView(tile)

        root.addView(card)
    }

    private fun bluetooth() {
        val card = Ui.card(act, "Bluetooth audio", null)

        val max = Bt.maxConnectedAudioDevices(act)
        // The source is shown in both cases. The colour depends on the count: a known value of 2
        // gives maxGood true (ok), a known 1 gives false (warn), and an unknown count gives null
        // (plain text).
        val maxStr = if (max.known) "${max.value}  (${max.source})" else "unknown (${max.source})"
        val maxGood = if (max.known) max.value > 1 else null

        listOf(
            SystemInfo.Row("Max CONNECTED audio devices", maxStr, maxGood),
            SystemInfo.Row("Max devices media plays to", "1 unless the OEM adds dual audio"),
            SystemInfo.Row("Profile proxy", Bt.bindState, Bt.proxyReady),
            SystemInfo.Row("Root available", if (Bt.isRooted()) "yes" else "no"),
        ).forEach { card.addView(stateRow(it.label, it.value, it.good, R.color.warn)) }

        // One tile is added per connected audio device, with its name and codec; if none are
        // connected the card holds only the four summary rows.
        for (d in Bt.connectedAudio(act)) {
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, Bt.nameOf(act, d), 13.5f, R.color.text, bold = true))
            tile.addView(Ui.text(act, "codec: ${Bt.codecOf(d)}", 12f,
                R.color.text_muted, mono = true, top = 2))
            card.addView(tile)
        }
        root.addView(card)
    }

    private fun effects() {
        val list = SystemInfo.effects()
        // The count in the title comes from the same list that is rendered, so the two always
        // agree.
        val card = Ui.card(act, "System audio effects (${list.size})",
            "The DSP the platform itself ships. Other apps use these; this one does its own.")
        // An empty list gets a single "None reported." line in place of the bullets.
        if (list.isEmpty()) card.addView(Ui.text(act, "None reported.", 13f, R.color.text_muted, top = 8))
        list.forEach {
            card.addView(Ui.text(act, "• ${it.label}", 12.5f, R.color.text, top = 4))
            card.addView(Ui.text(act, "   ${it.value}", 11.5f, R.color.text_muted))
        }
        root.addView(card)
    }

    private fun about() {
        val card = Ui.card(act, "About", null)
        // Manufacturer, model, release and API level are read from Build each time this card is
        // built.
        card.addView(Ui.text(act,
            "Android Audio Master 2.1.0\n" +
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "download.audiomaster.example",
            12.5f, R.color.text_muted, top = 6, mono = true))
        root.addView(card)
    }

}
