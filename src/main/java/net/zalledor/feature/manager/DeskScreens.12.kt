/*
 * Builds the text and form for the platform operator's announcement composer and for facility and
 * platform mode changes. Small helpers turn job codes, audience codes and reach counts into
 * localized lines, and the decision extensions pick the confirmation or warning copy for each
 * case. The composer sheet reads a PlatformDraft and several flags from MutableState owned by its
 * caller. Every edit calls a top-level setter below, which in most cases passes an action to
 * Announcements.reducePlatform and writes the returned draft back. Pressing send copies the
 * current reach into the confirm state.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AdminOptions
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Labeled

/** Label for a job code, falling back to the raw code. */
private fun jobName(options: AdminOptions?, code: String): String =
    options?.jobs?.firstOrNull { it.code == code }?.name ?: code

/** The plain-language audience label. */
private fun audienceLine(audience: String, hospitalName: String, wardName: String, strings: Strings): String = when (audience) {
    "ALL" -> strings.get(K.opsBcAtoms, strings.get(K.opsBcWhoAll))
    "ALL_HOSPITALS" -> strings.get(K.opsBcAtHospital, strings.get(K.opsBcWhoAll))
    "HOSPITAL" -> strings.get(K.opsBcAtHospital, hospitalName)
    "DEPARTMENT" -> strings.get(K.opsBcWhoDept, wardName, hospitalName)
    else -> audience
}

/** The preview recipient line, from the current reach. */
private fun recipientLine(reach: Int, urgent: Boolean, strings: Strings): String {
    // The count phrase is built from reach alone; an urgent send wraps it in the reserve-inclusive
    // phrase, so urgency changes only the wording and not the number.
    val who = strings.plural(K.opsBcPeopleCount, reach, reach)
    return if (urgent) strings.get(K.opsBcIncludeReserve, who) else who
}

// ── Platform-operator console ────────────────────────────────────────

private val KIND_LABELS = mapOf(
    PlatformKind.RELEASE to K.opsBcKindRelease,
    PlatformKind.MAINTENANCE to K.opsBcKindMaintenance,
    PlatformKind.SAFETY to K.opsBcKindSafety,
    PlatformKind.NEWS to K.opsBcKindNews,
)

/** A date pre-filled two weeks on, for the maintenance window. */
private fun defaultMaintenanceEnds(): String = try {
    // If today() cannot be parsed as an ISO date, the catch below returns an empty string, so the
    // field starts blank instead of failing.
    val start = LocalDate.parse(today())
    // Adds fourteen calendar days, so month and year ends roll over correctly, and formats the
    // result back as an ISO date string.
    start.plus(14, DateTimeUnit.DAY).toString()
} catch (_: Exception) {
    ""
}

/** A draft carrying a facility's mode as freeze text. */
fun facilityDraft(facility: Facility): FacilityDraft = FacilityDraft(
    hospitalId = facility.id,
    freeze = if (facility.mode == "FROZEN") facility.freeze ?: "" else "",
)

/** The guarded confirmation copy for a facility mode change. */
@Composable
fun FacilityDecision.confirmText(strings: Strings): String = when (this) {
    is FacilityDecision.ShowFrozen -> strings.get(
        K.opsBcFreezeFacilityConfirm, hospitalName,
    )
    is FacilityDecision.ShowOpen -> strings.get(
        K.opsBcOpenFacilityConfirm, hospitalName,
    )
    else -> ""
}

/** The "freeze the Platform" caution; empty when the change is not applicable. */
@Composable
fun PlatformDecision.warns(strings: Strings): String = when (this) {
    is PlatformDecision.ShowFrozen -> strings.get(K.opsBcFreezePlatformWarn)
    is PlatformDecision.ShowOpen -> strings.get(K.opsBcOpenPlatformWarn)
    else -> ""
}
