/*
 * Builds the display text for an Android output route: deviceLabel takes the device's trimmed
 * product name and joins it with the type name that deviceTypeName looks up from the
 * AudioDeviceInfo type constant. Type numbers missing from that table fall back to "Type n", so a
 * label can still be built for any device.
 */
package tech.ellavan.audiomaster.engine

import android.media.AudioDeviceInfo

/** Human-readable route label: product name plus type name when the device
 *  carries a usable product name, else just the type name. */
fun deviceLabel(d: AudioDeviceInfo): String {
    // A null product name becomes an empty string, and trimming makes a name of only spaces empty
    // too.
    val name = d.productName?.toString()?.trim().orEmpty()
    val type = deviceTypeName(d.type)
    // A blank name or "unknown" in any case yields just the type, e.g. "Speaker"; a name such as
    // "Buds" on an A2DP device gives "Buds (Bluetooth A2DP)".
    return if (name.isEmpty() || name.equals("unknown", ignoreCase = true)) type
    else "$name ($type)"
}

/** Short English route-type names for the raw getType() numbers. */
fun deviceTypeName(t: Int): String = when (t) {
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headset"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headphones"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
    AudioDeviceInfo.TYPE_BLE_HEADSET -> "LE Audio headset"
    AudioDeviceInfo.TYPE_BLE_SPEAKER -> "LE Audio speaker"
    AudioDeviceInfo.TYPE_BLE_BROADCAST -> "LE Audio broadcast"
    AudioDeviceInfo.TYPE_HEARING_AID -> "Hearing aid"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
    AudioDeviceInfo.TYPE_USB_DEVICE -> "USB audio"
    AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
    AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory"
    AudioDeviceInfo.TYPE_DOCK -> "Dock"
    AudioDeviceInfo.TYPE_HDMI -> "HDMI"
    AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
    AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line out"
    AudioDeviceInfo.TYPE_AUX_LINE -> "Aux line"
    AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony"
    AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "Remote submix"
    else -> "Type $t"
}
