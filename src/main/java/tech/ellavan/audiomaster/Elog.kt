package tech.ellavan.audiomaster

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The engine log: a bounded in-memory buffer of "time level tag: message" lines, shown on the LOG
 * screen and also sent to android.util.Log. Audio threads write to it, so every access holds the
 * buffer's lock.
 */
object Elog {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun i(tag: String, msg: String) { Log.i(tag, msg); add("I", tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); add("W", tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg); add("E", tag, msg) }

    private fun add(level: String, tag: String, msg: String) = synchronized(lines) {
        lines.addLast("${time.format(Date())} $level $tag: $msg")
        // The oldest lines go first once the buffer is full.
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    fun clear() = synchronized(lines) { lines.clear() }
}
