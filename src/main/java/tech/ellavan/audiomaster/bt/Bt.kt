package tech.ellavan.audiomaster.bt

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.io.File

import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.SystemInfo

/**
 * Minimal classic-Bluetooth audio control through the A2DP profile proxy.
 *
 * Connect/disconnect of a single device is hidden framework API and is reached
 * by reflection; whether it succeeds is checked at runtime and reported back
 * as a sentence instead of assumed.
 */
object Bt {
    private var a2dp: BluetoothA2dp? = null
    // @Volatile because the A2DP proxy is bound/unbound on a Bluetooth-stack
    // callback thread (ServiceListener) but read on the UI/worker thread.
    @Volatile var proxyReady = false
        private set
    // Why the profile bind is or isn't active, for diagnostics:
    // "not attempted" | "attempted" | "bound" | "no adapter" |
    // "skipped - no permission" | "failed: <exception>" | "disconnected".
    @Volatile var bindState = "not attempted"
        private set

    fun adapter(ctx: Context): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Below API 31, BLUETOOTH_CONNECT is not a runtime permission, so this is always true.
     */
    fun hasConnectPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Obtain the A2DP proxy. Safe to call repeatedly and before the permission
     * is granted: if BLUETOOTH_CONNECT is missing nothing is bound and
     * bindState records why, so the caller can retry once it is granted.
     */
    fun bindProfile(ctx: Context, then: () -> Unit) {
        // Already bound: `then` runs at once on the caller's thread and no second proxy is
        // requested.
        if (proxyReady) { then(); return }
        // On this path and the two failure paths below, `then` is never called, so the caller must
        // call bindProfile again later.
        if (!hasConnectPermission(ctx)) {
            bindState = "skipped - no permission"
            Elog.i("bt", "Bluetooth permission not granted yet; profile not bound")
            return
        }
        val adapter = try { adapter(ctx) } catch (t: Throwable) {
            bindState = "no adapter"; Elog.w("bt", "no Bluetooth adapter: ${t.message}"); null
        } ?: run { bindState = "no adapter"; return }
        bindState = "attempted"
        try {
            adapter.getProfileProxy(ctx, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.A2DP) {
                        // A proxy from an earlier call is released before this one replaces it.
                        a2dp?.let { if (it !== proxy) adapter.closeProfileProxy(BluetoothProfile.A2DP, it) }
                        a2dp = proxy as BluetoothA2dp
                        proxyReady = true
                        bindState = "bound"
                        Elog.i("bt", "A2DP profile bound")
                        // This runs on the listener's callback thread, not the thread that called
                        // bindProfile.
                        then()
                    }
                }
                override fun onServiceDisconnected(profile: Int) {
                    // After this, tryConnect reports "not bound" and the state queries report
                    // nothing connected until bindProfile is called again.
                    if (profile == BluetoothProfile.A2DP) {
                        a2dp?.let { adapter.closeProfileProxy(BluetoothProfile.A2DP, it) }
                        a2dp = null; proxyReady = false; bindState = "disconnected"
                    }
                }
            }, BluetoothProfile.A2DP)
        } catch (t: Throwable) {
            bindState = "failed: ${t.javaClass.simpleName}"
            Elog.w("bt", "could not bind the A2DP profile: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    /** Test-only: clear cached proxy state so each test starts clean. */
    fun resetForTest() { a2dp = null; proxyReady = false; bindState = "not attempted" }

    // bondedDevices can be null or throw SecurityException; both are treated
    // as "no paired devices".
    fun bonded(ctx: Context): List<BluetoothDevice> {
        if (!hasConnectPermission(ctx)) return emptyList()
        return try { adapter(ctx)?.bondedDevices?.toList().orEmpty() }
        catch (_: SecurityException) { emptyList() }
    }

    fun connectedAudio(ctx: Context): List<BluetoothDevice> {
        if (!hasConnectPermission(ctx)) return emptyList()
        return try { a2dp?.connectedDevices ?: emptyList() }
        catch (_: SecurityException) { emptyList() }
    }

    /**
     * Missing permission, an unbound proxy and a SecurityException all read as disconnected, the
     * same as a real disconnect.
     */
    fun state(ctx: Context, d: BluetoothDevice): Int =
        if (!hasConnectPermission(ctx)) BluetoothProfile.STATE_DISCONNECTED
        else try { a2dp?.getConnectionState(d) ?: BluetoothProfile.STATE_DISCONNECTED }
        catch (_: SecurityException) { BluetoothProfile.STATE_DISCONNECTED }

    /**
     * STATE_DISCONNECTED and any unlisted value both map to "not connected".
     */
    fun stateName(s: Int) = when (s) {
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_CONNECTING -> "connecting"
        BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
        else -> "not connected"
    }

    fun nameOf(ctx: Context, d: BluetoothDevice): String =
        try { if (!hasConnectPermission(ctx)) d.address else d.name ?: d.address } catch (_: SecurityException) { d.address }

    /**
     * Try connect/disconnect via the hidden A2DP API. Returns a human sentence
     * describing the REAL outcome (accepted vs refused vs not permitted for a
     * normal app) — no optimistic success.
     */
    fun tryConnect(ctx: Context, d: BluetoothDevice, connect: Boolean): String {
        val p = a2dp ?: return "Bluetooth profile is not bound yet"
        val method = if (connect) "connect" else "disconnect"
        return try {
            val m = BluetoothA2dp::class.java.getMethod(method, BluetoothDevice::class.java)
            // A null or non-Boolean result counts as refused, never as accepted.
            val ok = m.invoke(p, d) as? Boolean ?: false
            if (ok) "$method accepted" else "$method refused by the Bluetooth stack"
        } catch (t: Throwable) {
            // Reflective invoke wraps the stack's exception in InvocationTargetException, so the
            // cause carries the real exception name. A missing method has no cause and is reported
            // as itself.
            val cause = t.cause ?: t
            "not permitted for a normal app (${cause.javaClass.simpleName}) — use Bluetooth settings"
        }
    }

    /** Codec of a device as reported by SystemInfo for the bound A2DP proxy. */
    fun codecOf(d: BluetoothDevice): String = SystemInfo.a2dpCodec(a2dp, d)

    // ---------------------------------------------------------------------
    // Connected-audio-device limit. The value is discovered rather than
    // assumed, and the data source is always reported with it.
    // ---------------------------------------------------------------------

    /**
     * The connected-audio-device limit and where it was read from.
     * value <= 0 means the system would not say.
     */
    data class MaxDevices(val value: Int, val source: String) {
        val known: Boolean get() = value > 0
    }

    // Candidate system property keys, probed in this order.
    private val PROP_KEYS = listOf(
        "persist.bluetooth.maxconnectedaudiodevices",
        "ro.bluetooth.max_connected_audio_devices",
        "persist.vendor.bt.max_connected_audio_devices",
        "bluetooth.max_connected_audio_devices",
    )

    /**
     * Read the real limit: Settings.Global first, then each system property
     * via reflection, then each via getprop. Returns -1 when none gives a value.
     */
    fun maxConnectedAudioDevices(ctx: Context): MaxDevices {
        try {
            val v = Settings.Global.getInt(ctx.contentResolver, "bluetooth_max_connected_audio_devices", -1)
            // Only a positive value is accepted. Both 0 and the -1 default fall through to the
            // property probes.
            if (v > 0) return MaxDevices(v, "Settings.Global")
        } catch (_: Throwable) {
        }
        // Every key is tried by reflection before any getprop process is started. The first
        // positive value wins.
        for (k in PROP_KEYS) {
            propByReflection(k)?.let { if (it > 0) return MaxDevices(it, "property $k") }
        }
        for (k in PROP_KEYS) {
            propByGetprop(k)?.let { if (it > 0) return MaxDevices(it, "getprop $k") }
        }
        return MaxDevices(-1, "this phone will not say")
    }

    /** Read a system property through android.os.SystemProperties by reflection. Null = no value. */
    private fun propByReflection(key: String): Int? = try {
        val cls = Class.forName("android.os.SystemProperties")
        // The empty default parses to null, so an unset property counts as no value rather than 0.
        val v = cls.getMethod("get", String::class.java, String::class.java).invoke(null, key, "") as String
        v.trim().toIntOrNull()
    } catch (_: Throwable) { null }

    private fun propByGetprop(key: String): Int? = try {
        val p = Runtime.getRuntime().exec(arrayOf("getprop", key))
        // Output is read to the end before waiting on the process. An empty or non-numeric reply
        // gives null, and the exit code is not checked.
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor()
        out.toIntOrNull()
    } catch (_: Throwable) { null }

    /** Root detection WITHOUT interrupting the user (no su prompt). Safe to call. */
    fun isRooted(): Boolean {
        val paths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su")
        // Checks only that these files exist and runs nothing, so no su prompt can appear.
        return paths.any { File(it).exists() }
    }

    /** Set the limit via `su`. Reports exact success/failure. */
    fun setMaxViaRoot(n: Int): String = try {
        // Only the first key of PROP_KEYS is written, although maxConnectedAudioDevices also reads
        // the others.
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", "setprop persist.bluetooth.maxconnectedaudiodevices $n"))
        // Blocks until su exits, including while any root prompt is showing, so call this off the
        // UI thread.
        val rc = p.waitFor()
        if (rc == 0) "set to $n — turn Bluetooth off and on for it to take effect"
        else "su returned $rc"
    } catch (t: Throwable) { "no root on this device (${t.javaClass.simpleName})" }

    // ---------------------------------------------------------------------
    // Reachability: deep-link out to the real controls instead of faking them.
    // ---------------------------------------------------------------------
    fun openBluetoothSettings(ctx: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        try { ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (t: Throwable) { Elog.w("bt", "cannot open Bluetooth settings: ${t.message}") }
    }

    // Opens Developer options; falls back to top-level Settings when that
    // screen cannot be opened.
    fun openDeveloperOptions(ctx: Context) {
        try {
            ctx.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            Elog.w("bt", "cannot open Developer options: ${t.message}")
            // If the fallback also fails, nothing is opened and nothing is logged.
            try { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
        }
    }
}
