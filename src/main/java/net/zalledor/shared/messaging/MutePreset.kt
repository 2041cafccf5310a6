package net.zalledor.shared.messaging

/** One mute choice: a key and a duration in [seconds], or null when no duration is set. */
data class MutePreset(val key: String, val seconds: Int?)
