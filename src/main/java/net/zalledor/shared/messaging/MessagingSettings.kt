/*
 * Immutable messaging limits whose constructor defaults apply to any field not passed; only
 * pollSeconds, retentionDays and mutePresets have non-null defaults, with mutePresets taken from
 * DEFAULT_MUTE.
 */
package net.zalledor.shared.messaging

/**
 * Messaging limits and tunables. Unset optional values are null.
 */
data class MessagingSettings(
    val pollSeconds: Int = 15,
    val threadPollSeconds: Int? = null,
    val retentionDays: Int = 0,
    val maxBodyLength: Int? = null,
    val pinnedMax: Int? = null,
    val maxAttachments: Int? = null,
    val maxImageBytes: Long? = null,
    val maxFileBytes: Long? = null,
    val mutePresets: List<MutePreset> = DEFAULT_MUTE,
    val maxBatchBytes: Long? = null,
    val maxVideoBytes: Long? = null,
    val multipartThresholdBytes: Long? = null,
    val partBytes: Long? = null,
    val editWindowMinutes: Int? = null,
    val deleteWindowHours: Int? = null,
) {
    companion object {
        /**
         * The numbers match the labels counted in seconds: 7 × 3600 = 25200, 24 × 3600 = 86400 and
         * 7 × 86400 = 604800; "always" carries null instead.
         */
        val DEFAULT_MUTE = listOf(
            MutePreset("7h", 25200),
            MutePreset("1d", 86400),
            MutePreset("1w", 604800),
            MutePreset("always", null),
        )
    }
}
