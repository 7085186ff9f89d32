package tech.ellavan.audiomaster

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import tech.ellavan.audiomaster.bt.Bt
import tech.ellavan.audiomaster.engine.Engine
import tech.ellavan.audiomaster.ui.DevicesPanel

/** Engine and Bt are process-wide objects; each test starts them clean. */
fun resetAll() {
    Engine.stop()
    Engine.sources.forEach { it.stop() }; Engine.sinks.forEach { it.stop() }
    Engine.sources.clear(); Engine.sinks.clear(); Engine.pendingCapture.clear(); Engine.latencyMs.clear()
    Engine.projection = null; Engine.analyseTarget = null; Engine.masterGainDb = 0f
    Engine.httpServer.stop()
    for (name in listOf("patches")) (field(name).get(null) as MutableMap<*, *>).clear()
    field("ctx").set(null, null)
    field("listener").set(null, null)
    Bt.resetForTest(); Elog.clear(); DevicesPanel.lastResult = null; DevicesPanel.running = false
}

private fun field(name: String) = Engine::class.java.getDeclaredField(name).apply { isAccessible = true }

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Every view under [v], depth first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** Clicks the view whose text is [text] (the first one, or the one [nth] later). */
fun Activity.click(text: String, nth: Int = 0) {
    val all = views(window.decorView).filter { it is TextView && it.text.toString() == text }
    check(all.size > nth) { "no '$text' on screen: ${texts()}" }
    all[nth].performClick()
    idle()
}

/** Waits (bounded) for a background thread's effect. */
fun waitFor(ms: Long = 5000, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
