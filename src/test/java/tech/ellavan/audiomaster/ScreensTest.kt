/*
 * Checks the HOME, SYSTEM and LOG screens against faked platform state: a wired output, an active
 * game playback, a registered system effect and a crash recorded before launch. HOME must report
 * that state and drive the media stream volume. SYSTEM must list the platform and request each
 * missing permission in turn. LOG must show logged lines, engine diagnostics and the previous
 * crash, and must support copy, share, dismiss and clear. Screens are read through shows() and
 * texts() after clicks, and the LOG panel is refreshed by tick().
 */
package tech.ellavan.audiomaster

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.util.ReflectionHelpers
import tech.ellavan.audiomaster.engine.Engine
import java.util.UUID

/** HOME, SYSTEM and LOG: the report screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun clean() = resetAll()

    @Test fun homeShowsThePhoneAndItsSliderSetsTheStreamVolume() {
        output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 7, "Buds")
        // One active playback with game usage gives the "Playing right now (1)" line.
        shadowOf(audio).setActivePlaybackConfigurationsFor(listOf(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()))
        val act = launch()
        for (t in listOf("Routing engine", "stopped", "Playing right now (1)", "Using the microphone (0)",
                "Connected outputs", "Buds (Wired headphones)", "System volumes", "Audio mode", "normal"))
            assertTrue(t, act.shows(t))
        act.click("DEVICES"); act.click("Use as output")
        act.click("HOME")
        // Adding the output on DEVICES raises the count shown on HOME.
        assertTrue(act.shows("1 outputs"))
        // The Media volume: the slider right under its label.
        val all = views(act.window.decorView)
        val label = all.first { it is TextView && it.text.startsWith("Media ") } as TextView
        // The Media slider is found by position: it is the view right after its label in tree
        // order.
        val bar = all[all.indexOf(label) + 1] as SeekBar
        // The listener is called as if the user had dragged the slider to 5.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 5, true)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The label is rewritten with the new level.
        assertTrue(label.text.startsWith("Media   5/"))
    }

    @Test fun systemReportGrantsAndListsThePlatform() {
        val d = AudioEffect.Descriptor(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "insert", "Bass Boost", "Acme")
        // One registered effect makes the effects list count 1.
        ShadowAudioEffect.addEffect(d)
        val act = launch()
        act.click("SYSTEM")
        for (t in listOf("Permissions", "Microphone / capture", "not granted", "Engine format", "Audio output",
                "Spatial audio", "Max CONNECTED audio devices", "System audio effects (1)", "• Bass Boost",
                "Android Audio Master 2.1.0"))
            assertTrue(t, act.shows(t))
        act.click("Grant")
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions.single())
        act.answerPermission(true)
        assertTrue(act.shows("granted"))
        // After the microphone grant, two Grant buttons remain: Bluetooth first, then
        // notifications.
        assertEquals(2, act.texts().count { it == "Grant" }) // Bluetooth and notifications remain
        // Index 1 is the notifications button, so this requests POST_NOTIFICATIONS.
        act.click("Grant", 1)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        act.answerPermission(true)
        assertEquals(1, act.texts().count { it == "Grant" })
    }

    @Test fun logShowsLinesDiagnosticsAndThePreviousCrash() {
        // Clearing Crash's installed flag lets install() run again in this process.
        ReflectionHelpers.setField(Crash, "installed", false)
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn = false
        // A recording handler is set first, so handedOn shows that Crash passes each exception on
        // to the handler that was there before it.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> handedOn = true }
        try {
            Crash.install(app)
            // Delivers the exception to the installed handler directly on this thread; the LOG
            // screen later shows it as the previous crash.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        assertTrue(handedOn)

        val act = launch()
        Elog.w("test", "hello log")
        act.click("LOG")
        // tick() refreshes the panel so the new line appears.
        act.panel!!.tick()
        assertTrue(act.shows("W test: hello log"))
        assertTrue(act.shows("engine: stopped"))
        assertTrue(act.shows("IllegalStateException: boom"))
        act.click("Copy report")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("boom"))
        act.click("Share")
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        act.click("Dismiss")
        // Dismiss deletes the stored crash, so last() returns null and the crash section is gone.
        assertNull(Crash.last(app))
        assertFalse(act.shows("Last crash"))
        act.click("Clear")
        assertTrue(act.shows("(nothing logged yet)"))
        Engine.addToneSource()
        act.click("Refresh")
        act.panel!!.tick()
        // After Refresh, the diagnostics list the newly added source.
        assertTrue(act.shows("src "))
    }
}
