package tech.ellavan.audiomaster

import android.content.Context
import java.io.File
import java.util.Date

/**
 * The previous run's crash report. [install] puts an uncaught-exception handler in front of the
 * existing one: it stores the stack trace in the app's private storage, then hands on.
 */
object Crash {
    private const val FILE = "last-crash.txt"
    private var installed = false

    @Synchronized
    fun install(ctx: Context) {
        if (installed) return
        installed = true
        val dir = ctx.applicationContext.filesDir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                File(dir, FILE).writeText("${Date()} · thread ${t.name}\n${e.stackTraceToString()}")
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }

    /** The stored report, or null when the previous run did not crash. */
    fun last(ctx: Context): String? = File(ctx.filesDir, FILE).takeIf { it.isFile }?.readText()

    fun clear(ctx: Context) { File(ctx.filesDir, FILE).delete() }
}
