/*
 * Shows a single moderation report in a bottom sheet and lets the moderator dismiss, resolve or
 * remove it, or open the reported account. ReportSheet keeps one flag per dialog plus a shared
 * busy flag. A button raises its flag, and the dialog drawn after the sheet collects a reason
 * where one is asked for. The inner run helper then sends the chosen action through
 * Reports.resolve on a coroutine. Each finished action shows its Answer as a toast, then calls
 * onDone before onDismiss, so the caller can refresh while the sheet closes. Evidence is paged in
 * only when the report says it has files.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.Answer
import net.zalledor.shared.admin.ReportView
import net.zalledor.shared.admin.Reports
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** One report for the moderator to read and act on. */
@Composable
private fun ReportSheet(
    reports: Reports,
    accounts: AdminAccounts,
    strings: Strings,
    view: ReportView,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // One busy flag is shared by the resolve, remove and dismiss buttons, so while any of those
    // actions runs, all three show as busy.
    val busy = remember { mutableStateOf(false) }
    // Each of these flags controls one dialog drawn after the sheet; a click sets it true and the
    // dialog appears on the next recomposition.
    val dismissOpen = remember { mutableStateOf(false) }
    val resolveOpen = remember { mutableStateOf(false) }
    val removeOpen = remember { mutableStateOf(false) }
    val accountOpen = remember { mutableStateOf(false) }
    // The scope follows this composable's lifetime, so an action still running is cancelled if the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    // Evidence loads only for reports that have files.
    val load =
        if (view.hasFiles) rememberLoad(strings, 0, view.id) { reports.evidence(view.id) } else null

    // Runs one action on the report, reports its answer and closes the sheet.
    fun run(block: suspend () -> Answer) {
        // The block is awaited inside the launched coroutine, so busy stays true for the whole
        // call, and the toast shows the Answer that call returned.
        scope.launch {
            busy.value = true
            val answer = block()
            busy.value = false
            toaster.show(answer)
            onDone()
            onDismiss()
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping at a
    // half-expanded state.
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ScreenSurface(roomy = true) {
            Text(strings[K.opsRepHeading], style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            // Reason تحت العنوان، مقروءة بوضوح.
            Text(view.reason, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(2.dp))
            // Builds a single line from the filed-by label, the reporter's name, a middle dot and
            // the filing date formatted with the strings' formatting settings.
            Text(
                "${strings[K.opsRepFiledBy]} ${view.reporterName} · ${view.filedAt.date(strings.formatting)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colors.mutedForeground,
            )
            Spacer(Modifier.height(18.dp))

            // The subject's record.
            SectionLabel(strings[K.opsRepSubjectRecord])
            // An empty subjectFields list shows an empty state instead of a blank section;
            // otherwise each label and value pair becomes a caption row, in list order.
            if (view.subjectFields.isEmpty()) {
                EmptyState(title = strings[K.opsRepSubjectRecordEmpty])
            } else {
                view.subjectFields.forEach { (label, value) ->
                    CaptionRow(label to value)
                }
            }
            Spacer(Modifier.height(18.dp))

            // Evidence files, for reports that have any.
            if (view.hasFiles) {
                SectionLabel(strings[K.opsRepEvidence])
                // The hasFiles check here matches the one that built load, so load is not null
                // inside this branch. Each subtitle joins category, file name and the added text,
                // with "{date}" replaced by the formatted date. For example, category Photo and
                // file a.jpg give "Photo · a.jpg · " followed by that text.
                load?.PagedList(
                    emptyTitle = strings[K.opsRepEvidenceEmpty],
                    emptyBody = strings[K.adminEvidenceEmptyBody],
                ) { file, _ ->
                    ListRow(
                        leading = { Icon(evidenceIcon(file.type), null, Modifier.size(18.dp)) },
                        title = file.title,
                        subtitle =
                            "${file.category} · ${file.fileName} · ${
                                strings[K.adminEvidenceAdded].replace("{date}", file.addedAt.date(strings.formatting))
                            }",
                    )
                }
                Spacer(Modifier.height(18.dp))
            }

            // Actions; a subject that needs step-up gets the destructive tone.
            SectionLabel(strings[K.opsRepResponse])
            // When the subject has no account, a note replaces the review button; the resolve,
            // remove and dismiss buttons are shown in every case.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The review button passes busy = false because it only opens AccountSheet, so it
                // stays usable while a report action is running.
                when (view.subjectAccount) {
                    null -> Text(
                        strings[K.opsRepNoAccount],
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colors.mutedForeground,
                    )
                    else -> FullButton(
                        onClick = { accountOpen.value = true },
                        busy = false,
                        label =
                            subjectActionLabel(
                                strings,
                                subjectRole = view.subjectRole,
                                subjectLabel = view.subjectName,
                                adminSuffix = K.opsRepReview,
                            ),
                        variant =
                            if (view.stepUpRequired) {
                                ButtonVariant.Destructive
                            } else {
                                ButtonVariant.Outline
                            },
                    )
                }
                // Resolve's dialog is built with optional = false for its reason, remove's with
                // optional = true, and dismiss uses a plain confirm dialog with no reason field.
                FullButton(onClick = { resolveOpen.value = true }, busy = busy.value, label = strings[K.opsRepResolve])
                FullButton(
                    onClick = { removeOpen.value = true },
                    busy = busy.value,
                    label = strings[K.opsRepRemove],
                    variant = ButtonVariant.Destructive,
                )
                FullButton(
                    onClick = { dismissOpen.value = true },
                    busy = busy.value,
                    label = strings[K.opsRepDismiss],
                    variant = ButtonVariant.Outline,
                )
            }
        }
    }

    // Confirming calls run, which ends by closing the whole report sheet, so dismissOpen is reset
    // here only through the dialog's own onDismiss.
    if (dismissOpen.value) {
        ConfirmDialog(
            title = strings[K.opsRepDismissTitle],
            body = strings[K.opsRepDismissBody],
            confirmLabel = strings[K.opsRepDismiss],
            cancelLabel = strings[K.cancel],
            false,
            onConfirm = {
                run {
                    // All three resolve calls send the same report id, entity id, raw bucket value
                    // and schema id; they differ only in the action and whether a reason is
                    // passed.
                    reports.resolve(
                        reportId = view.id,
                        action = ResolveAction.Dismiss,
                        entryId = view.entityId,
                        bucket = view.bucket.raw,
                        schemaId = view.schemaId,
                    )
                }
            },
            onDismiss = { dismissOpen.value = false },
        )
    }
    if (resolveOpen.value) {
        ReasonDialog(
            strings = strings,
            title = strings[K.opsRepResolveTitle],
            label = strings[K.adminReasonLabel],
            confirm = strings[K.opsRepResolve],
            body = strings[K.opsRepResolveBody],
            optional = false,
            hint = strings[K.adminReasonHint],
            onDismiss = { resolveOpen.value = false },
            onConfirm = { reason ->
                run {
                    // The reason is the text ReasonDialog hands to onSubmit, and it is forwarded
                    // unchanged with the Resolve action.
                    reports.resolve(
                        reportId = view.id,
                        action = ResolveAction.Resolve,
                        entryId = view.entityId,
                        bucket = view.bucket.raw,
                        schemaId = view.schemaId,
                        reason = reason,
                    )
                }
            },
        )
    }
    if (removeOpen.value) {
        ReasonDialog(
            strings = strings,
            title = strings[K.opsRepRemoveTitle],
            label = strings[K.adminReasonLabel],
            confirm = strings[K.opsRepRemove],
            body = strings[K.opsRepRemoveBody],
            optional = true,
            hint = strings[K.adminReasonHint],
            onDismiss = { removeOpen.value = false },
            onConfirm = { reason ->
                run {
                    // Remove forwards its reason the same way, even though this dialog lets the
                    // moderator leave it out.
                    reports.resolve(
                        reportId = view.id,
                        action = ResolveAction.Remove,
                        entryId = view.entityId,
                        bucket = view.bucket.raw,
                        schemaId = view.schemaId,
                        reason = reason,
                    )
                }
            },
        )
    }
    // The let re-reads subjectAccount so that AccountSheet receives a non-null account. The flag
    // is set only from the button that appears when an account exists. A change made there also
    // calls onDone and then onDismiss, closing this sheet as run does, but without a toast here.
    if (accountOpen.value) {
        view.subjectAccount?.let { account ->
            AccountSheet(
                accounts = accounts,
                strings = strings,
                account = account,
                roleLabel = view.subjectName,
                isAdmin = false,
                onDismiss = { accountOpen.value = false },
                onChanged = {
                    onDone()
                    onDismiss()
                },
            )
        }
    }
}
