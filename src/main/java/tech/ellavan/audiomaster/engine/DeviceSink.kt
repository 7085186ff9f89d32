package tech.ellavan.audiomaster.engine

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build

import tech.ellavan.audiomaster.Elog

/**
 * Un sink = un device de ieșire.
 *
 * Track-ul e legat de device cu setPreferredDevice(), dar sistemul poate totuși
 * să-l trimită în altă parte (de exemplu la două headset-uri A2DP odată). De-asta
 * verificăm getRoutedDevice() după play și spunem pe față unde ajunge sunetul.
 *
 * Device-ul se caută întâi după id, apoi după tip + nume, pentru că id-ul se
 * poate schimba la o reconectare.
 */
class DeviceSink(
    id: String,
    label: String,
    var deviceId: Int,
    val matchType: Int,
    val matchName: String,
    private val am: AudioManager,
) : Sink(id, label, KIND) {

    /** Chiar ajunge playback-ul pe acest device? */
    @Volatile
    var confirmed = false

    @Volatile
    var underruns = 0

    /** VOICE_COMMUNICATION în loc de MEDIA, pe ruta de comunicare (API 31+). */
    @Volatile
    var viaCommunication = false

    @Volatile
    var routedName = "-"

    private fun resolve(): AudioDeviceInfo? {
        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // întâi id-ul, apoi tip + nume, dacă id-ul s-a schimbat între timp
        val byId = devices.firstOrNull { it.id == deviceId }
        if (byId != null) return byId
        val byName = devices.firstOrNull {
            it.type == matchType && deviceLabel(it) == matchName
        }
        if (byName != null) {
            Elog.i("sink/$id", "'$matchName' came back as #${byName.id} (was #$deviceId)")
            // Store the new id so the routed-device check below compares against it.
            deviceId = byName.id
            return byName
        }
        // ultima măsură: doar tipul, dar nu pentru BLUETOOTH_A2DP,
        // ca să nu luăm pe tăcute un headset greșit când cel căutat a dispărut
        return devices.firstOrNull { it.type == matchType && matchType != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
    }

    override fun run() {
        val dev = resolve()
        if (dev == null) {
            status = "device is not connected"
            Elog.w("sink/$id", "output device $deviceId is gone — is the headset still paired and connected?")
            return
        }

        // setCommunicationDevice exists only from API 31. Below that, the track falls back to
        // media usage even when viaCommunication is set.
        val useComm = viaCommunication && Build.VERSION.SDK_INT >= 31
        // Stays false unless the route was actually granted, so finally clears only a route this
        // sink set.
        var commSet = false
        if (useComm) {
            commSet = try { am.setCommunicationDevice(dev) } catch (e: Throwable) {
                Elog.w("sink/$id", "communication route refused: ${e.message}"); false
            }
            if (!commSet) Elog.w("sink/$id", "the system would not give us the communication route")
        }

        val attrs = AudioAttributes.Builder()
            .setUsage(if (useComm) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(if (useComm) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val fmt = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(SR)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        // Twice the minimum, but at least 30720 bytes. A stereo float frame is 8 bytes, so that
        // floor is 3840 frames, or 80 ms at 48 kHz.
        val bufBytes = maxOf(AudioTrack.getMinBufferSize(
            SR, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT) * 2, 30720)

        var track: AudioTrack? = null
        try {
            track = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(bufBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Refusal is only logged; playback goes ahead and the real route is checked after
            // play().
            if (!track.setPreferredDevice(dev)) {
                Elog.w("sink/$id", "setPreferredDevice refused for '$label'")
            }
            track.play()

            // confirmarea care contează e device-ul pe care a fost rutat, nu ce a promis api-ul
            Thread.sleep(120)
            // Read after a short pause, since the route reported straight after play() may not
            // have settled yet.
            val routed = track.routedDevice
            routedName = routed?.let { deviceLabel(it) } ?: "unknown"
            confirmed = routed?.id == dev.id
            status = if (confirmed) "playing -> $routedName" else "playing, but the system put it on $routedName"
            if (!confirmed) {
                Elog.w("sink/$id", "asked for '$label' (#$deviceId) but audio is going to '$routedName'. " +
                        "Two A2DP headsets at once needs 'Maximum connected Bluetooth audio devices' " +
                        "raised in Developer options.")
            } else {
                Elog.i("sink/$id", "confirmed on '$routedName'")
            }

            while (running) {
                val frame = take()

                // WRITE_BLOCKING waits until the whole frame is queued. A negative value is an
                // error code and ends the loop; finally still releases the track.
                val w = track.write(frame, 0, frame.size, AudioTrack.WRITE_BLOCKING)
                if (w < 0) {
                    status = "write error $w"
                    Elog.e("sink/$id", status)
                    return
                }
                // The count is cumulative for this track, so it starts again from zero on each
                // run().
                underruns = track.underrunCount
            }
        } finally {
            // Each call has its own try, so a failing stop() still lets release() and the route
            // cleanup run.
            try { track?.stop() } catch (_: Throwable) {}
            try { track?.release() } catch (_: Throwable) {}
            if (commSet && Build.VERSION.SDK_INT >= 31) {
                try { am.clearCommunicationDevice() } catch (_: Throwable) {}
            }
            status = "stopped"
        }
    }

    companion object {
        const val KIND = "device"
    }
}
