/*
 * Turns what the platform reports about audio on this phone into short display strings, mostly as
 * lists of Row, with Stream, Playing and Recording for volumes, active playback and active
 * capture. Callers pass in an AudioManager, Context or device, and each function reads it on
 * demand; the object keeps no state except the fixed STREAMS table, so the functions can be called
 * in any order. The name helpers map platform int constants to labels, with unlisted values shown
 * by number. The client uid, the playback device and the A2DP codec are read reflectively, and
 * each has its own fallback text.
 */
package tech.ellavan.audiomaster

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.os.Build
import tech.ellavan.audiomaster.engine.deviceLabel

/**
 * Reports about *this phone*: which Android audio features the platform
 * claims, the spatial-audio capability, the registered audio effects, and
 * a live snapshot of global audio state (audio mode, active playback and
 * recording, stream volumes, whether the volume is fixed...).
 *
 * Every getter is wrapped so a failing read can never crash the screen;
 * unreadable values come back as a fallback string.
 */
object SystemInfo {

    /**
     * good is null for neutral rows; only features and spatializer set it, to mark a yes/available
     * answer true and a no false.
     */
    data class Row(val label: String, val value: String, val good: Boolean? = null)

    /**
     * min, max and cur are the AudioManager readings for stream id, taken as they come with no
     * check against each other.
     */
    data class Stream(val id: Int, val name: String, val min: Int, val max: Int, val cur: Int)

    /**
     * Pairs of stream constant and label; their order is the order streams() returns.
     */
    val STREAMS = listOf(
        AudioManager.STREAM_MUSIC to "Media",
        AudioManager.STREAM_VOICE_CALL to "Call",
        AudioManager.STREAM_RING to "Ringer",
        AudioManager.STREAM_NOTIFICATION to "Notifications",
        AudioManager.STREAM_ALARM to "Alarm",
        AudioManager.STREAM_SYSTEM to "System",
        AudioManager.STREAM_DTMF to "Dial pad",
        AudioManager.STREAM_ACCESSIBILITY to "Accessibility"
    )

    /**
     * Platform audio properties plus the engine's own fixed format for
     * context.
     */
    fun audioProperties(am: AudioManager): List<Row> = mutableListOf<Row>().apply {
        /**
         * A read that throws, returns null or returns blank shows as "not reported"; the unit is
         * appended only to a real value, so "48000" becomes "48000 Hz".
         */
        fun prop(key: String, label: String, unit: String = "") {
            val v = runCatching { am.getProperty(key) }.getOrNull()
            add(Row(label, if (v.isNullOrBlank()) "not reported" else v + unit))
        }
        prop(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, "Native output rate", " Hz")
        prop(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, "Native buffer", " frames")
        prop(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED, "Unprocessed mic source")
        prop(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND, "Mic near-ultrasound")
        prop(AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND, "Speaker near-ultrasound")
        /**
         * Fixed text describing the engine, not read from the platform.
         */
        add(Row("Engine format", "48000 Hz \u00b7 2 ch \u00b7 480 frame blocks"))
    }

    /** Platform feature claims. */
    fun features(ctx: Context): List<Row> {
        val pm = ctx.packageManager
        fun feature(name: String, label: String): Row {
            // A failed query counts as false, so it shows "no" with good = false, the same as a
            // missing feature.
            val has = runCatching { pm.hasSystemFeature(name) }.getOrDefault(false)
            return Row(label, if (has) "yes" else "no", has)
        }
        return listOf(
            feature(PackageManager.FEATURE_AUDIO_OUTPUT, "Audio output"),
            feature(PackageManager.FEATURE_MICROPHONE, "Microphone"),
            feature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, "Low-latency audio"),
            feature(PackageManager.FEATURE_AUDIO_PRO, "Pro audio"),
            feature(PackageManager.FEATURE_MIDI, "MIDI"),
            feature(PackageManager.FEATURE_BLUETOOTH, "Bluetooth"),
            feature(PackageManager.FEATURE_BLUETOOTH_LE, "Bluetooth LE"),
            feature(PackageManager.FEATURE_USB_HOST, "USB host (USB DACs)"),
        )
    }

    /** Spatial audio (Android 12L+): available vs on, head tracking. */
    fun spatializer(am: AudioManager): List<Row> {
        // am.spatializer is only reached on API 32 and above, so older releases get a single
        // explanatory row instead.
        if (Build.VERSION.SDK_INT < 32) {
            return listOf(Row("Spatial audio", "needs Android 12L or newer"))
        }
        // Any failure replaces all three rows with one row naming the exception class.
        return runCatching {
            val s = am.spatializer
            listOf(
                Row("Spatial audio", if (s.isAvailable) "available" else "not available",
                    s.isAvailable),
                Row("Spatial audio enabled", if (s.isEnabled) "yes" else "no", s.isEnabled),
                Row("Head tracking", if (s.isHeadTrackerAvailable) "available" else "no",
                    s.isHeadTrackerAvailable),
            )
        }.getOrElse { listOf(Row("Spatial audio", "unreadable (${it.javaClass.simpleName})")) }
    }

    /**
     * Audio effects registered on the platform, with who implemented them.
     */
    fun effects(): List<Row> = runCatching {
        // A null result becomes an empty array, giving an empty list with no fallback row.
        val list = AudioEffect.queryEffects() ?: emptyArray()
        list.map { d ->
            Row(
                label = d.name,
                // connectMode answers "insert or auxiliary".
                value = "${d.implementor} \u00b7 ${d.connectMode}",
            )
        }
    }.getOrElse { listOf(Row("Effects", "unreadable (${it.javaClass.simpleName})")) }

    /**
     * Modes not listed show as "mode N".
     */
    fun modeName(m: Int): String = when (m) {
        AudioManager.MODE_NORMAL -> "normal"
        AudioManager.MODE_RINGTONE -> "ringing"
        AudioManager.MODE_IN_CALL -> "in a call"
        AudioManager.MODE_IN_COMMUNICATION -> "in a voice/VoIP call"
        else -> "mode $m"
    }

    /**
     * Ringer modes not listed show as "?".
     */
    fun ringerName(m: Int): String = when (m) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        AudioManager.RINGER_MODE_NORMAL -> "normal"
        else -> "?"
    }

    /**
     * A throwing read gives "unknown" for this row only; good stays null.
     */
    private fun safeState(label: String, read: () -> String): Row =
        Row(label, runCatching(read).getOrElse { "unknown" })

    /**
     * A live snapshot of global audio state. Each value falls back
     * independently - a getter that fails still leaves the rest of the
     * panel readable.
     */
    fun liveState(am: AudioManager): List<Row> = listOf(
        safeState("Audio mode") { modeName(am.mode) },
        safeState(
            "Music playing"
        ) { if (am.isMusicActive) "yes" else "no" },
        safeState(
            "Ringer"
        ) { ringerName(am.ringerMode) },
        safeState(
            "Speakerphone"
        ) { if (am.isSpeakerphoneOn) "on" else "off" },
        safeState(
            "Microphone muted"
        ) { if (am.isMicrophoneMute) "yes" else "no" },
        safeState(
            "Bluetooth SCO"
        ) { if (am.isBluetoothScoOn) "on" else "off" },
        safeState(
            "Volume fixed"
        ) { if (am.isVolumeFixed) "yes (dock/HDMI)" else "no" },
    )

    /**
     * mapNotNull drops any stream whose min, max or current read throws, so the result can be
     * shorter than STREAMS but keeps its order.
     */
    fun streams(am: AudioManager): List<Stream> = STREAMS.mapNotNull { (id, name) ->
        runCatching {
            Stream(id, name, am.getStreamMinVolume(id), am.getStreamMaxVolume(id), am.getStreamVolume(id))
        }.getOrNull()
    }

    /**
     * Usages not listed show as "usage N".
     */
    fun usageName(u: Int): String = when (u) {
        AudioAttributes.USAGE_MEDIA -> "media"
        AudioAttributes.USAGE_GAME -> "game"
        AudioAttributes.USAGE_VOICE_COMMUNICATION -> "voice call"
        AudioAttributes.USAGE_ALARM -> "alarm"
        AudioAttributes.USAGE_NOTIFICATION -> "notification"
        AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> "ringtone"
        AudioAttributes.USAGE_ASSISTANT -> "assistant"
        AudioAttributes.USAGE_ASSISTANCE_SONIFICATION -> "UI sounds"
        AudioAttributes.USAGE_UNKNOWN -> "unknown"
        else -> "usage $u"
    }

    /**
     * Both CONTENT_TYPE_UNKNOWN and any unlisted value read as "unknown".
     */
    fun contentName(c: Int): String = when (c) {
        AudioAttributes.CONTENT_TYPE_MUSIC -> "music"
        AudioAttributes.CONTENT_TYPE_MOVIE -> "movie"
        AudioAttributes.CONTENT_TYPE_SPEECH -> "speech"
        AudioAttributes.CONTENT_TYPE_SONIFICATION -> "sonification"
        AudioAttributes.CONTENT_TYPE_UNKNOWN -> "unknown"
        else -> "unknown"
    }

    /**
     * A uid can map to several packages; only the first is labelled. No package, or any exception,
     * gives "uid N".
     */
    private fun appForUid(ctx: Context, uid: Int): String =
        runCatching {
            val pm = ctx.packageManager
            pm.getPackagesForUid(uid)?.firstOrNull()
                ?.let { pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString() }
                ?: "uid $uid"
        }.getOrElse { "uid $uid" }

    // The client uid is read reflectively; -1 when it can't be read.
    private fun uidOf(cfg: Any): Int = runCatching {
        // getMethod only finds public methods; a result that is not an Int fails the cast and also
        // gives -1.
        cfg.javaClass.getMethod("getClientUid").apply { isAccessible = true }
            .invoke(cfg) as Int
    }.getOrDefault(-1)

    /**
     * Who is playing audio right now, for what, and which device it is
     * routed to.
     */
    fun nowPlaying(ctx: Context, am: AudioManager): List<Playing> = runCatching {
        // Any failure while mapping discards the whole list and returns empty, while the device
        // read inside each entry has its own "-" fallback.
        am.activePlaybackConfigurations.map { cfg ->
            val attrs = cfg.audioAttributes
            val uid = uidOf(cfg)
            // Callers treat any negative uid, including the -1 fallback, as the generic "an app".
            Playing(
                app = if (uid >= 0) appForUid(ctx, uid) else "an app",
                usage = usageName(attrs.usage),
                content = contentName(attrs.contentType),
                device = runCatching {
                    (cfg.javaClass.getMethod("getAudioDeviceInfo")
                        .invoke(cfg) as? AudioDeviceInfo)?.let { deviceLabel(it) } ?: "-"
                }.getOrDefault("-"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Every field is already display text built by nowPlaying.
     */
    data class Playing(val app: String, val usage: String, val content: String, val device: String)

    /**
     * Sources not listed show as "source N".
     */
    fun sourceName(s: Int): String = when (s) {
        MediaRecorder.AudioSource.MIC -> "microphone"
        MediaRecorder.AudioSource.CAMCORDER -> "camcorder"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "voice recognition"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "voice call"
        MediaRecorder.AudioSource.REMOTE_SUBMIX -> "playback capture"
        MediaRecorder.AudioSource.UNPROCESSED -> "unprocessed"
        else -> "source $s"
    }

    /**
     * Who is capturing audio right now, with which source and from which
     * device.
     */
    fun nowRecording(ctx: Context, am: AudioManager): List<Recording> = runCatching {
        // Unlike nowPlaying, the device comes from getAudioDevice() directly; a null device shows
        // as "-".
        am.activeRecordingConfigurations.map { cfg ->
            val uid = uidOf(cfg)
            Recording(
                app = if (uid >= 0) appForUid(ctx, uid) else "an app",
                source = sourceName(cfg.clientAudioSource),
                device = cfg.getAudioDevice()?.let { deviceLabel(it) } ?: "-",
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Every field is already display text built by nowRecording.
     */
    data class Recording(val app: String, val source: String, val device: String)

    // A2DP codec, read reflectively through getCodecStatus(BluetoothDevice)
    // and its CodecStatus/CodecConfig results; a method that can't be found
    // or called reads as "not readable on this build".
    fun a2dpCodec(proxy: Any?, device: BluetoothDevice?): String {
        // A missing proxy or device returns "unknown", which differs from the text used when
        // reflection fails.
        if (proxy == null || device == null) return "unknown"
        // runCatching is inline, so the "return" below exits a2dpCodec with "unknown" when the
        // status or config is null.
        return runCatching {
            val status = proxy.javaClass.getMethod(
                "getCodecStatus", BluetoothDevice::class.java
            ).apply { isAccessible = true }.invoke(proxy, device) ?: return "unknown"
            val cfg = status.javaClass.getMethod("getCodecConfig").invoke(status)
                ?: return "unknown"
            // All three getters are looked up before any is invoked, so a missing one yields "not
            // readable on this build" with no partial result.
            val typeMethod = cfg.javaClass.getMethod("getCodecType")
            val rateMethod = cfg.javaClass.getMethod("getSampleRate")
            val bitsMethod = cfg.javaClass.getMethod("getBitsPerSample")
            // Each value is cast to Int; for example type 4, rate mask 0x02 and bits mask 0x02
            // produce "LDAC · 48 kHz · 24-bit".
            val type = typeMethod.invoke(cfg) as Int
            val rates = rateMethod.invoke(cfg) as Int
            val bits = bitsMethod.invoke(cfg) as Int
            "${codecName(type)} \u00b7 ${sampleRateName(rates)} \u00b7 ${bitsName(bits)}"
        }.getOrElse { "not readable on this build" }
    }

    /**
     * Types outside the listed ones show as "codec N".
     */
    private fun codecName(t: Int): String = when (t) {
        0 -> "SBC"; 1 -> "AAC"; 2 -> "aptX"; 3 -> "aptX HD"; 4 -> "LDAC"; 5 -> "LC3"
        else -> "codec $t"
    }

    /**
     * Bits are tested from the highest rate down, so a mask with several bits set reports the
     * highest one: 0x03 gives "48 kHz".
     */
    private fun sampleRateName(mask: Int): String = when {
        mask and 0x08 != 0 -> "96 kHz"
        mask and 0x04 != 0 -> "88.2 kHz"
        mask and 0x02 != 0 -> "48 kHz"
        mask and 0x01 != 0 -> "44.1 kHz"
        else -> "rate ?"
    }

    /**
     * Like the sample rate, the highest set bit wins: 0x06 gives "32-bit", and 0 gives "bits ?".
     */
    private fun bitsName(mask: Int): String = when {
        mask and 0x04 != 0 -> "32-bit"
        mask and 0x02 != 0 -> "24-bit"
        mask and 0x01 != 0 -> "16-bit"
        else -> "bits ?"
    }

    /** Everything a device reports about itself, for the detail screen. */
    fun deviceDetail(d: AudioDeviceInfo): List<Row> = mutableListOf<Row>().apply {
        add(Row("Id", d.id.toString()))
        // An empty address or a failing read both show "-".
        add(Row("Address", runCatching { d.address.ifEmpty { "-" } }.getOrDefault("-")))
        // An empty array here and in the rows below shows as "any".
        add(Row("Sample rates", d.sampleRates.joinToString(", ").ifEmpty { "any" }))
        add(Row("Channel counts", d.channelCounts.joinToString(", ").ifEmpty { "any" }))
        // Each encoding goes through encodingName, so unknown ones appear as "enc N" in the list.
        add(Row("Encodings", d.encodings.joinToString(", ") { encodingName(it) }.ifEmpty { "any" }))
        // Masks print in lower-case hex, so 12 shows as "0xc".
        add(Row("Channel masks", d.channelMasks.joinToString(", ") { "0x" + Integer.toHexString(it) }.ifEmpty { "any" }))
    }

    /**
     * Encodings not listed show as "enc N".
     */
    fun encodingName(e: Int): String = when (e) {
        AudioFormat.ENCODING_PCM_8BIT -> "PCM 8"
        AudioFormat.ENCODING_PCM_16BIT -> "PCM 16"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM 24"
        AudioFormat.ENCODING_PCM_32BIT -> "PCM 32"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM float"
        AudioFormat.ENCODING_AC3 -> "AC3"
        AudioFormat.ENCODING_E_AC3 -> "E-AC3"
        AudioFormat.ENCODING_DTS -> "DTS"
        AudioFormat.ENCODING_MP3 -> "MP3"
        AudioFormat.ENCODING_AAC_LC -> "AAC LC"
        AudioFormat.ENCODING_OPUS -> "Opus"
        else -> "enc $e"
    }
}
