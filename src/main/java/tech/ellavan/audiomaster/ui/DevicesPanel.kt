/*
 * Builds the Devices screen as three cards added to `root` in order. The first explains playing to
 * more than one output and runs a route test across every `DeviceSink`. The second lists the OS
 * output devices and lets each one be added to or removed from `Engine.sinks`. The third lists
 * bonded Bluetooth devices with connect and disconnect actions. Each card reads current state from
 * `Engine`, `Bt` and `AudioManager` at build time, and every action that changes state calls
 * `rebuild()` afterwards. The test result and the in-progress flag live in the companion object,
 * so a rebuilt panel still shows them.
 */
package tech.ellavan.audiomaster.ui

import android.app.Activity
import android.bluetooth.BluetoothProfile
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import tech.ellavan.audiomaster.MainActivity
import tech.ellavan.audiomaster.R
import tech.ellavan.audiomaster.SystemInfo
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.DeviceSink
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.engine.RouteTest
import tech.ellavan.audiomaster.engine.RouteTestResult
import tech.ellavan.audiomaster.engine.deviceLabel
import tech.ellavan.audiomaster.engine.deviceTypeName

/**
 * The Devices panel: what this phone does when playing to more than one output,
 * the outputs that can be added to the routing matrix, and the paired Bluetooth
 * devices.
 */
class DevicesPanel(act: Activity) : Panel(act) {

    /**
     * Each builder appends its own card to `root`, so the call order here is the on-screen order
     * of the cards.
     */
    override fun build() {
        buildMultiOutputCard()
        buildOutputsCard()
        buildBluetoothCard()
    }

    // ------------------------------------------------------------------
    // The honest answer to "more than one device".
    // ------------------------------------------------------------------
    private fun buildMultiOutputCard() {
        // `limit` carries `known`, `value` and `source`, and `allowMulti` needs both `known` and
        // `value` above 1. For example, a limit of 2 shows a green chip, while a limit of 1 or an
        // unknown limit shows a muted one.
        val limit = Bt.maxConnectedAudioDevices(act)
        val connected = Bt.connectedAudio(act).size
        val allowMulti = limit.known && limit.value > 1

        val card = Ui.card(act, "Playing to more than one output",
            "Measured on this phone, not assumed.")

        card.addView(
            Ui.row(act).apply {
                addView(
                    Ui.chip(
                        act,
                        if (limit.known) "connect limit: ${limit.value}" else "connect limit: unknown",
                        if (allowMulti) R.color.ok else R.color.text_muted,
                    ),
                )
                addView(Ui.chip(act, "BT connected: $connected", R.color.accent))
            },
        )
        card.addView(
            Ui.text(act, "source: ${limit.source}", 11f, R.color.text_muted, top = 4, mono = true),
        )

        card.addView(
            Ui.text(
                act,
                "That limit is how many Bluetooth devices can be CONNECTED at once. It is " +
                    "not how many can PLAY at once. Android sends media to a single active " +
                    "output, and raising the connected limit does not change that — playing to " +
                    "two headsets at the same time is an OEM feature (Samsung's Dual Audio) or " +
                    "LE Audio broadcast, and no app can force it.\n\n" +
                    "Outputs of DIFFERENT kinds do play together: Bluetooth with the speaker, " +
                    "with a wired headset, or with a USB DAC. Run the test below to see exactly " +
                    "what this phone does.",
                12.5f, R.color.text_muted, top = 10,
            ),
        )

        // The test.
        val sinks = Engine.sinks.filterIsInstance<DeviceSink>()
        // The text starts as "playing test tones…" when `running` is already set, so a panel
        // rebuilt during a test still shows that a test is under way.
        val resultHost = Ui.text(act, if (running) "playing test tones…" else "", 12.5f, R.color.accent, top = 10, mono = true)

        val buttons = Ui.row(act)
        buttons.addView(
            Ui.button(act, if (running) "testing…" else "Test all outputs together", false) {
                // `running` is shared through the companion object, so a second click, even from a
                // rebuilt panel, cannot start another test while one is active.
                if (running) return@button
                if (sinks.isEmpty()) {
                    Ui.info(act, "No outputs", "Add at least one output below, then run the test.")
                    return@button
                }
                // The flag is set on the main thread before the worker starts, and it is cleared
                // only inside the main-thread callback that delivers the result.
                running = true
                resultHost.text = "playing a different note in each output for 5 seconds…"
                // `scoId` is the id of the first sink marked `viaCommunication`, or null when none
                // is. The toggle in the outputs card keeps at most one sink marked.
                val scoId = sinks.firstOrNull { it.viaCommunication }?.deviceId
                val ids = sinks.map { it.deviceId }
                // `runSimultaneous` is called with 5, which matches the 5 seconds in the message
                // above. It runs on its own named thread so the UI thread stays free while it
                // blocks.
                Thread({
                    val result = RouteTest(Engine.am).runSimultaneous(ids, 5, scoId)
                    // Views may only be changed on the main thread, so the result is posted back
                    // there. It is stored in `lastResult` before `rebuild()` so the new card can
                    // draw it.
                    Handler(Looper.getMainLooper()).post {
                        running = false
                        lastResult = result
                        rebuild()
                    }
                }, "route-test").start()
            },
        )
        // The developer-options shortcut appears only when the limit is known and at most 1; an
        // unknown limit does not show it.
        if (limit.known && limit.value <= 1) {
            buttons.addView(
                Ui.button(act, "Developer options", true) { Bt.openDeveloperOptions(act) },
            )
        }
        buttons.addView(
            Ui.button(act, "Bluetooth settings", true) { Bt.openBluetoothSettings(act) },
        )
        card.addView(buttons)
        card.addView(resultHost)

        // `lastResult` is copied into a local because a mutable companion `var` cannot be
        // smart-cast after the null check.
        val result = lastResult
        if (result != null) {
            val verdict = Ui.tile(act)
            // The headline is shown in the ok colour only when the test found at least two
            // distinct outputs, and in the warn colour otherwise.
            verdict.addView(
                Ui.text(
                    act, result.headline, 13.5f,
                    if (result.distinctOutputs >= 2) R.color.ok else R.color.warn, bold = true,
                ),
            )
            for (v in result.verdicts) {
                // A tone counts as correct only when the device it played on equals the one
                // requested. A mismatch is shown in the danger colour, with tags for the
                // communication route and for a refused device preference.
                val same = v.actual == v.requested
                verdict.addView(
                    Ui.text(
                        act,
                        "${v.toneHz} Hz → ${v.requested}\n" +
                            "     played on: ${v.actual}" +
                            (if (v.viaCommunication) "   [communication route]" else "") +
                            (if (!v.accepted) "   [device preference refused]" else ""),
                        12f, if (same) R.color.ok else R.color.danger, top = 6, mono = true,
                    ),
                )
            }
            verdict.addView(Ui.text(act, result.detail, 12f, R.color.text_muted, top = 8))
            card.addView(verdict)
        }

        // The trade, stated plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This text appears only from API 31 (S), the same gate used for the
            // communication-route toggle in the outputs card.
            card.addView(
                Ui.text(
                    act,
                    "Second-headset workaround: mark ONE output below as the communication " +
                        "route. Android keeps a separate route for call audio that can point at a " +
                        "different device, so that output can sound while the media route drives " +
                        "the other. It is mono and narrow-band (a headset/SCO path), and it puts " +
                        "the phone in call mode — a real trade, offered honestly. The test above " +
                        "will tell you if it worked here.",
                    12f, R.color.text_muted, top = 12,
                ),
            )
        }
        root.addView(card)
    }

    // ------------------------------------------------------------------
    // Every output the OS offers, sorted, with per-output use.
    // ------------------------------------------------------------------
    private fun buildOutputsCard() {
        // Telephony outputs are dropped from the list. `sortedWith` is stable, so devices with the
        // same rank keep the order the OS returned them in.
        val outs = Engine.am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY }
            .sortedWith(compareBy { sortRank(it.type) })

        // The count in the title is taken after filtering, so it matches the number of tiles shown
        // below.
        val card = Ui.card(act, "Outputs (${outs.size})", "Add one and it becomes a column in the routing matrix.")

        if (outs.isEmpty()) {
            card.addView(Ui.text(act, "No output devices reported.", 13f, R.color.text_muted, top = 8))
        }
        for (d in outs) {
            val tile = Ui.tile(act)
            // `inMatrix` is the `DeviceSink` with this device's id, or null when the device has
            // not been added. It decides which buttons appear and whether a status line is shown.
            val inMatrix = Engine.sinks.filterIsInstance<DeviceSink>().firstOrNull { it.deviceId == d.id }

            tile.addView(Ui.text(act, deviceLabel(d), 14f, R.color.text, bold = true))
            // An empty `sampleRates` array joins to an empty string, which is shown as "any".
            tile.addView(
                Ui.text(
                    act,
                    "${deviceTypeName(d.type)} · id ${d.id} · ${d.sampleRates.joinToString(", ").ifEmpty { "any" }} Hz",
                    12f, R.color.text_muted, top = 2,
                ),
            )

            // The round-trip line appears only when `latencyMs` has an entry for this device id.
            // The value is printed to one decimal, so 12.34 is shown as "12.3 ms".
            val rt = Engine.latencyMs[d.id]
            if (rt != null) {
                tile.addView(
                    Ui.text(act, "measured round trip: %.1f ms".format(rt), 12f, R.color.accent, top = 2, mono = true),
                )
            }

            val actions = Ui.row(act)
            actions.addView(
                Ui.button(act, "Details", true) {
                    Ui.info(act, deviceLabel(d), SystemInfo.deviceDetail(d).joinToString("\n") { "${it.label}: ${it.value}" })
                },
            )
            if (inMatrix == null) {
                actions.addView(
                    Ui.button(act, "Use as output", false) {
                        // `rebuild()` after adding the sink lets this tile find `inMatrix` and
                        // switch to the "in the matrix" chip and the Remove button.
                        Engine.addDeviceSink(d)
                        rebuild()
                    },
                )
            } else {
                actions.addView(Ui.chip(act, "in the matrix", R.color.ok))
                actions.addView(
                    Ui.button(act, "Remove", true) {
                        Engine.removeSink(inMatrix)
                        rebuild()
                    },
                )
            }
            tile.addView(actions)

            if (inMatrix != null) {
                // The toggle is offered only from API 31 (S), and only for outputs that are
                // already in the matrix.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    tile.addView(
                        Ui.button(
                            act,
                            if (inMatrix.viaCommunication) "Communication route: ON" else "Communication route: off",
                            !inMatrix.viaCommunication,
                        ) {
                            // Turning the flag on first clears it on every `DeviceSink`, this one
                            // included, and then sets it here. This keeps at most one
                            // communication route. Turning it off clears only this sink.
                            val turningOn = !inMatrix.viaCommunication
                            if (turningOn) {
                                // One communication route at a time.
                                Engine.sinks.filterIsInstance<DeviceSink>().forEach { it.viaCommunication = false }
                            }
                            inMatrix.viaCommunication = turningOn
                            // The flag change is saved before any restart, so the saved state
                            // matches what the sink is about to use.
                            Engine.save()
                            // A sink that is already playing keeps its old route, so when the
                            // engine is running it is stopped and started again under the new
                            // flag.
                            if (Engine.running) {
                                // Re-establish under the new flag.
                                inMatrix.stop(); inMatrix.start()
                            }
                            rebuild()
                        },
                    )
                }
                // This shows the status at build time. The ticker below keeps it current
                // afterwards.
                val statusLine = Ui.text(act, inMatrix.status, 12f, R.color.text_muted, top = 4, mono = true)
                tile.addView(statusLine)
                // The ticker holds onto this sink and label and adds an underrun count only when
                // it is above zero. For example, 3 underruns gives "status  ·  3 underruns".
                tickers.add { statusLine.text = inMatrix.status + if (inMatrix.underruns > 0) "  ·  ${inMatrix.underruns} underruns" else "" }
            }
            card.addView(tile)
        }
        root.addView(card)
    }

    // ------------------------------------------------------------------
    // Bluetooth: paired list + connect attempt, with the active codec.
    // ------------------------------------------------------------------
    private fun buildBluetoothCard() {
        val card = Ui.card(act, "Paired Bluetooth devices", "Connecting a headset is a system-privileged action; this app can ask, Settings is reliable.")

        // Without the connect permission the card shows only a grant button and returns early, but
        // it is still added to `root`. The safe cast means the button does nothing when the
        // activity is not a `MainActivity`.
        if (!Bt.hasConnectPermission(act)) {
            card.addView(
                Ui.text(act, "Bluetooth permission has not been granted, so the paired list is hidden.", 13f, R.color.warn, top = 8),
            )
            card.addView(
                Ui.button(act, "Grant Bluetooth", false) { (act as? MainActivity)?.requestBluetooth() },
            )
            root.addView(card)
            return
        }

        // An empty bonded list shows a message, and the loop below then adds no tiles.
        val devices = Bt.bonded(act)
        if (devices.isEmpty()) {
            card.addView(Ui.text(act, "Nothing is paired with this phone yet.", 13f, R.color.text_muted, top = 8))
        }
        for (dev in devices) {
            // The state is read once per device, and that single value decides both the codec line
            // and whether the tile offers Connect or Disconnect.
            val state = Bt.state(act, dev)
            val tile = Ui.tile(act)
            tile.addView(Ui.text(act, Bt.nameOf(act, dev), 14f, R.color.text, bold = true))
            tile.addView(
                Ui.text(act, "${dev.address} · ${Bt.stateName(state)}", 12f, R.color.text_muted, top = 2),
            )
            if (state == BluetoothProfile.STATE_CONNECTED) {
                tile.addView(Ui.text(act, "codec: ${Bt.codecOf(dev)}", 12f, R.color.text_muted, top = 2, mono = true))
            }

            val actions = Ui.row(act)
            if (state == BluetoothProfile.STATE_CONNECTED) {
                actions.addView(
                    Ui.button(act, "Disconnect", true) {
                        // `tryConnect` returns the text that is shown in the dialog. `false` asks
                        // it to disconnect, and the `rebuild()` that follows reads the state
                        // again.
                        Ui.info(act, Bt.nameOf(act, dev), Bt.tryConnect(act, dev, false))
                        rebuild()
                    },
                )
            } else {
                actions.addView(
                    Ui.button(act, "Connect", false) {
                        // The same call with `true` asks it to connect, and its message is shown
                        // before the panel is rebuilt.
                        Ui.info(act, Bt.nameOf(act, dev), Bt.tryConnect(act, dev, true))
                        rebuild()
                    },
                )
            }
            tile.addView(actions)
            card.addView(tile)
        }

        card.addView(
            Ui.button(act, "Open Bluetooth settings", true) { Bt.openBluetoothSettings(act) },
        )
        root.addView(card)
    }

    /**
     * Lower ranks sort first: A2DP, then LE headset and speaker, then SCO, wired, USB and the
     * built-in speaker, and every other type last at 6. For example, an A2DP headset is listed
     * above the built-in speaker.
     */
    private fun sortRank(type: Int): Int = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 0
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> 1
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 2
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 3
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET -> 4
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 5
        else -> 6
    }

    /**
     * State here is shared by all `DevicesPanel` instances in the process. `lastResult` is written
     * only from the main-thread callback.
     */
    companion object {
        /** The last test result, kept across rebuilds of the panel within the process. */
        var lastResult: RouteTestResult? = null

        /** Shared by every [DevicesPanel], so a rebuilt panel still sees a test in progress. */
        @Volatile
        var running = false
    }
}
