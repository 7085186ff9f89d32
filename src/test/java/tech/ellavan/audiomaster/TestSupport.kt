/*
 * Shared helpers for the Robolectric tests. resetAll clears process-wide state, and launch and
 * idle drive the main looper. The view helpers find text in the window tree to click, slide, pick
 * and answer the way a user would. Several helpers use reflection on Engine or framework classes
 * to set what the shadows leave unset. A MediaProjectionManager shadow turns an accepted capture
 * result into a projection whose host proxy returns defaults. Every interaction helper ends with
 * idle(), so posted work has run before the caller asserts.
 */
package tech.ellavan.audiomaster

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.ui.DevicesPanel
import java.net.ServerSocket

/** Engine and Bt are process-wide objects; each test starts them clean (a "restart" of the app). */
fun resetAll() {
    // Each source and sink is stopped before the lists are cleared, so nothing from an earlier
    // test keeps running.
    Engine.stop()
    Engine.sources.forEach { it.stop() }; Engine.sinks.forEach { it.stop() }
    Engine.sources.clear(); Engine.sinks.clear(); Engine.pendingCapture.clear(); Engine.latencyMs.clear()
    Engine.projection = null; Engine.analyseTarget = null; Engine.masterGainDb = 0f
    Engine.httpServer.stop()
    (field("patches").get(null) as MutableMap<*, *>).clear()
    field("ctx").set(null, null)
    field("listener").set(null, null)
    // Bt, the log and the devices panel's state are process-wide too.
    Bt.resetForTest(); Elog.clear(); DevicesPanel.lastResult = null; DevicesPanel.running = false
    ShadowAudioTrack.resetTest(); ShadowAudioRecord.clearSource()
}

/**
 * getDeclaredField sees only fields declared on Engine itself and throws NoSuchFieldException if
 * the name changes.
 */
private fun field(name: String) = Engine::class.java.getDeclaredField(name).apply { isAccessible = true }

val app: android.app.Application get() = RuntimeEnvironment.getApplication()
val audio: AudioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** An output device with its own id and product name (the builder gives every device id 0). */
fun output(type: Int, id: Int, name: String): AudioDeviceInfo {
    val d = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(d, "mPort")
    // The id lives in the port's handle, one level deeper than the name.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    ReflectionHelpers.setField(port, "mName", name)
    // The device gets 48000 as its only sample rate and empty mask and format arrays, instead of
    // whatever the builder left there.
    ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(48000))
    for (f in listOf("mChannelMasks", "mChannelIndexMasks", "mFormats")) ReflectionHelpers.setField(port, f, IntArray(0))
    // Registers the device with the shadow AudioManager so that it is listed among the outputs.
    shadowOf(audio).addOutputDevice(d, false)
    return d
}

/** Every view under [v], depth first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/**
 * Buttons are included because they are TextViews.
 */
fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.shows(part: String) = texts().any { part in it }

/** Clicks the [nth] view whose text is [text]. */
fun Activity.click(text: String, nth: Int = 0) {
    // This matches exact text, unlike shows, which matches substrings; on failure it lists
    // everything on screen.
    val all = views(window.decorView).filter { it is TextView && it.text.toString() == text }
    check(all.size > nth) { "no '$text' on screen: ${texts()}" }
    all[nth].performClick()
    idle()
}

/** Moves the slider under the row named [name] as a user would. */
fun Activity.slide(name: String, value: Int, nth: Int = 0) {
    // A slider row is a ViewGroup with exactly two children: the part holding the label, then the
    // SeekBar.
    val rows = views(window.decorView).filterIsInstance<ViewGroup>().filter { g ->
        g.childCount == 2 && g.getChildAt(1) is SeekBar && views(g.getChildAt(0)).any { it is TextView && it.text == name }
    }
    check(rows.size > nth) { "no slider '$name'" }
    val bar = rows[nth].getChildAt(1) as SeekBar
    bar.progress = value
    // The listener is called directly with fromUser set to true, so code that ignores programmatic
    // changes still reacts.
    shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, value, true)
    idle()
}

val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogTexts(): List<String> = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** Picks item [i] of the latest choice dialog. */
fun pick(i: Int) {
    val list = dialog.listView
    // The row view is built from the adapter only to pass to performItemClick, which calls the
    // list's item listener with position i.
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    idle()
}

/** Types [text] into the latest prompt and presses OK. */
fun answer(text: String) {
    val d = dialog
    // single() throws if the prompt has no text field or more than one.
    views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * Port 0 lets the system choose a port, but the socket closes on return, so the port is only
 * likely to still be free.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Waits, bounded, for another thread's effect. */
fun waitFor(ms: Long = 5000, what: () -> Boolean) {
    // The condition is polled every 10 ms until the deadline, after which check throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A MediaProjection with the host's side (IMediaProjection) answering defaults: Robolectric has none. */
fun fakeProjection(): android.media.projection.MediaProjection {
    val host = Class.forName("android.media.projection.IMediaProjection")
    // Every host method answers false, 0, 0L or null according to its return type; void methods
    // get null.
    val impl = java.lang.reflect.Proxy.newProxyInstance(host.classLoader, arrayOf(host)) { _, m, _ ->
        when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    }
    return android.media.projection.MediaProjection::class.java
        .getConstructor(Context::class.java, host).newInstance(app, impl)
}

/** The system's grant: an accepted screen-capture result gives a projection. */
@org.robolectric.annotation.Implements(android.media.projection.MediaProjectionManager::class)
class GrantingProjections {
    @org.robolectric.annotation.Implementation
    fun getMediaProjection(resultCode: Int, resultData: android.content.Intent): android.media.projection.MediaProjection? =
        if (resultCode == Activity.RESULT_OK) fakeProjection() else null
}

/** The user's answer to the latest permission request, delivered as the system delivers it. */
fun MainActivity.answerPermission(granted: Boolean) {
    val req = shadowOf(this).lastRequestedPermission
    if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
    // The result is delivered by hand, so the activity's pending-request flag is cleared by
    // reflection; otherwise it would stay set for the next request in the same test.
    ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
    // 0 and -1 are the values of PERMISSION_GRANTED and PERMISSION_DENIED.
    onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
        IntArray(req.requestedPermissions.size) { if (granted) 0 else -1 })
    idle()
}
