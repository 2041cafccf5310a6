package net.zalledor.feature.profile

import net.zalledor.shared.store.CoachMarks

/**
 * Values and callbacks the settings screens take from their host: app version, current look,
 * language/look/sign-out handlers, base URL, the telemetry state accessor and the optional [coach] marks.
 */
class SettingsHost(
    val version: String?,
    val look: String,
    val setLanguage: (String) -> Unit,
    val setLook: (String) -> Unit,
    val signOut: () -> Unit,
    val baseUrl: String,
    val telemetryOn: () -> Boolean,
    val coach: CoachMarks? = null,
)
