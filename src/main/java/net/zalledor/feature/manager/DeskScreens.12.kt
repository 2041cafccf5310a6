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

/** The platform composer sheet: audience, title, message, urgency, reach preview and send. */
@Composable
private fun ColumnScope.PlatformComposerSheet(
    strings: Strings,
    announcements: Announcements,
    options: Load<AdminOptions>?,
    preview: JsonObject?,
    blocker: String?,
    draftState: MutableState<PlatformDraft>,
    busyState: MutableState<Boolean>,
    reachErrorState: MutableState<String?>,
    reachState: MutableState<Int?>,
    errorState: MutableState<String?>,
    confirmState: MutableState<Int?>,
) {
    // Reading through delegates makes the sheet recompose when any of these states changes.
    // Delegated reads cannot be smart-cast, which is why reachError and reach need !! further
    // down.
    val draft by draftState
    val busy by busyState
    val reachError by reachErrorState
    val reach by reachState
    val error by errorState
    // The column scrolls and uses imePadding so the text fields stay above the on-screen keyboard.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8)
            .imePadding(),
    ) {
        Text(strings.get(K.opsBcNew), color = Ink.primary, style = TypeScale.title)
        Spacer(Modifier.height(T.s5))
        Text(strings.get(K.announcementAudience), color = Ink.quiet, style = TypeScale.eyebrow)
        Spacer(Modifier.height(T.s2))
        // Selected state comes from comparing codes with the draft, and every row is disabled
        // while busy, so no edits happen mid-send.
        for (labeled in announcements.platformAudiences) {
            OptionRow(labeled.label, draft.audience == labeled.code, !busy) {
                pickAudience(announcements, labeled, draftState)
            }
        }
        // Null options show nothing, Loading shows two skeleton rows, Failed shows its message,
        // and only Ready shows the target pickers.
        when (options) {
            null -> {}
            Load.Loading -> LoadingSkeleton(2, 44)
            is Load.Failed -> Text(options.text, color = Ink.secondary, style = TypeScale.caption)
            is Load.Ready -> {
                Spacer(Modifier.height(T.s3))
                val value = options.value
                // A role audience picks jobs plus an optional hospital scope. Every other audience
                // picks a single hospital, and a department audience also picks a ward.
                if (draft.audience != "PLATFORM_ROLE") {
                    Text(strings.get(K.opsBcPickHospital), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s2))
                    for (hospital in value.hospitals) {
                        OptionRow(hospital.name, draft.hospital == hospital.id, !busy) {
                            pickHospital(announcements, hospital, draftState)
                        }
                    }
                    // The ward list needs the hospital object, found by the draft's id. If that id
                    // matches no loaded hospital, no ward list is shown.
                    val picked = value.hospitals.firstOrNull { it.id == draft.hospital }
                    if (draft.audience == "PLATFORM_DEPARTMENT" && picked != null) {
                        Spacer(Modifier.height(T.s3))
                        Text(strings.get(K.opsBcPickDepartment), color = Ink.quiet, style = TypeScale.eyebrow)
                        Spacer(Modifier.height(T.s2))
                        // Inactive wards are filtered out, so only active wards can be chosen.
                        for (ward in picked.wards.filter { it.active }) {
                            OptionRow(ward.name, draft.ward == ward.id, !busy) {
                                pickWard(announcements, ward, draftState)
                            }
                        }
                    }
                } else {
                    Text(strings.get(K.opsBcPickRoles), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s2))
                    // Only active jobs are listed. A row counts as selected when its code is in
                    // draft.roles, so several roles can be on at once.
                    for (job in value.jobs.filter { it.active }) {
                        OptionRow(job.name, job.code in draft.roles, !busy) {
                            toggleRole(announcements, job, draftState)
                        }
                    }
                    Spacer(Modifier.height(T.s3))
                    // Offers every hospital as the first choice, then each hospital as an id and
                    // name pair. The chosen id is passed to the reducer as SetRoleHospital.
                    OptionGroup(
                        strings.get(K.opsBcRoleIn),
                        strings.get(K.opsBcEveryHospital),
                        draft.hospital,
                        value.hospitals.map { it.id to it.name },
                    ) { setRoleHospitals(announcements, draftState, it) }
                }
            }
        }
        Spacer(Modifier.height(T.s5))
        // Each keystroke goes through setTitle, so the reducer controls what ends up in the draft
        // title.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { setTitle(announcements, draftState, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(strings.get(K.announcementTitleField)) },
            supportingText = { Text(strings.get(K.opsBcTitleHint)) },
            singleLine = true,
        )
        Spacer(Modifier.height(T.s3))
        // Shows at least three lines and grows to at most eight before it scrolls.
        OutlinedTextField(
            value = draft.message,
            onValueChange = { setMessage(announcements, draftState, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(strings.get(K.announcementMessageField)) },
            maxLines = 8,
            minLines = 3,
        )
        Spacer(Modifier.height(T.s3))
        Text(strings.get(K.announcementUrgency), color = Ink.quiet, style = TypeScale.eyebrow)
        Spacer(Modifier.height(T.s2))
        // Segmented gets no busy flag here, so setUrgency itself ignores picks made while busy.
        Segmented(
            announcements.platformUrgencies.map { it.code to it.label },
            draft.urgency,
            { setUrgency(announcements, busyState, draftState, it) },
        )
        Spacer(Modifier.height(T.s5))
        // The reach area appears only when a preview exists. A reach error takes priority, then a
        // known reach line, and a one-row skeleton shows while reach is still null.
        if (preview != null) {
            if (reachError != null) {
                Text(reachError!!, color = Ink.secondary, style = TypeScale.caption)
            } else if (reach != null) {
                Text(announcements.platformReachLine(reach!!), color = Ink.primary, style = TypeScale.label)
            } else {
                LoadingSkeleton(1, 18)
            }
        }
        // Send errors show in the warning colour, apart from the neutral reach error above.
        error?.let {
            Spacer(Modifier.height(T.s3))
            Text(it, color = Ink.bad, style = TypeScale.caption)
        }
        Spacer(Modifier.height(T.s4))
        // Send is enabled only when there is no blocker and the reach is known. The click stores
        // that reach in confirmState, so a null reach is never stored from this button.
        PrimaryButton(
            strings.get(K.announcementSend),
            busy,
            { setPlatformReach(confirmState, reach) },
            enabled = blocker == null && reach != null,
        )
        // The blocker text explains why send is disabled and sits under the button.
        blocker?.let {
            Spacer(Modifier.height(T.s2))
            Text(it, color = Ink.secondary, style = TypeScale.caption)
        }
    }
}

// ── settings ─────────────────────────────────────────────────────────

fun pickAudience(announcements: Announcements, labeled: Labeled, draft: MutableState<PlatformDraft>) {
    // The audience code goes through the reducer, which decides how the rest of the draft looks
    // after the switch.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.PickAudience(labeled.code))
}

/**
 * Unlike the other setters, this one updates the draft directly instead of going through the
 * reducer.
 */
fun pickHospital(announcements: Announcements, hospital: OptHospital, draft: MutableState<PlatformDraft>) {
    // Clearing ward whenever the hospital changes keeps a ward from the previous hospital from
    // staying selected.
    draft.value = draft.value.copy(hospital = hospital.id, ward = null)
}

fun pickWard(announcements: Announcements, ward: OptWard, draft: MutableState<PlatformDraft>) {
    // Only the ward id is stored; the hospital chosen earlier stays as it is.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.PickWard(ward.id))
}

fun toggleRole(announcements: Announcements, job: OptJob, draft: MutableState<PlatformDraft>) {
    // Each call flips one job code through the reducer, so tapping the same row twice sends two
    // ToggleRole actions.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.ToggleRole(job.code))
}

fun setRoleHospitals(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String) {
    // The value is the id chosen in the hospital option group and is passed on unchanged.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.SetRoleHospital(value))
}

fun setTitle(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String) {
    // Each change to the title field is sent to the reducer as a SetTitle action.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.SetTitle(value))
}

fun setMessage(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String) {
    // Each change to the message field is sent to the reducer as a SetMessage action.
    draft.value = announcements.reducePlatform(draft.value, PlatformDraftAction.SetMessage(value))
}

/**
 * While busy is true the call does nothing and the draft keeps its current urgency.
 */
fun setUrgency(announcements: Announcements, busy: MutableState<Boolean>, draft: MutableState<PlatformDraft>, value: String) {
    if (!busy.value) {
        draft.value = announcements.reducePlatform(
            draft.value,
            PlatformDraftAction.SetUrgency(value),
        )
    }
}

/**
 * Writes the given value into whichever state is passed; the composer passes confirmState and the
 * current reach.
 */
fun setPlatformReach(reachTarget: MutableState<Int?>, value: Int?) {
    reachTarget.value = value
}
