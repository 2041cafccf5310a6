/*
 * Builds the new-request wizard UI. NewRequestScreen collects the view model's state, starts
 * loading it for the given form context, and shows a spinner, an error with retry, or the form. In
 * the idle state, the window's column setting picks a single-column or a two-column layout. Both
 * layouts draw the step rail, the current step's content and the shared navigation, which routes
 * to the view model's submit. A consent sheet sits over all of this until the view model marks it
 * dismissed, and a separate list item renders a form's attachment section from mutable state owned
 * by the caller.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind
import org.koin.compose.viewmodel.koinViewModel

/**
 * Screen for creating a new request; shows the form in one or two columns
 * depending on the window size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewRequestScreen(
    window: WindowSize,
    onBack: () -> Unit,
    context: FormContext,
    needsConsent: Boolean = false,
    onGrantConsent: () -> Unit = {},
    /** Optional document scanner. */
    scanner: DocumentScanner? = null,
    vm: CreateRequestViewModel = koinViewModel(),
) {
    val strings = LocalStrings.current
    val st by vm.state.collectAsStateWithLifecycle()
    // Keyed on context, so init reruns only when a different context is passed in, not on every
    // recomposition; the error state's retry calls the same init.
    LaunchedEffect(context) { vm.init(context) }

    // needsConsent goes in as a lambda rather than a plain Boolean, so the view model reads it
    // only when it needs it during submit; both layouts below route their submit action here.
    fun submit() = vm.submit(
        needsConsent = { needsConsent },
        onGrantConsent = onGrantConsent,
    )

    Scaffold(
        containerColor = Ink.bg,
        topBar = {
            TopAppBar(
                title = { Text(tr(K.newRequest), style = TypeScale.h3) },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text(tr(K.back), color = Ink.primary)
                    }
                },
            )
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Copying the delegated state into a local lets the Error and Idle branches smart-cast
            // s and read its fields.
            when (val s = st) {
                CreateRequestState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is CreateRequestState.Error -> ErrorState(
                    message = s.message,
                    strings = strings,
                    onRetry = { vm.init(context) },
                    modifier = Modifier.align(Alignment.Center).padding(T.s4),
                )
                is CreateRequestState.Idle -> Box(
                    Modifier.fillMaxSize().padding(horizontal = T.s4),
                ) {
                    // Only FormColumns.Two gets the split layout; every other column setting falls
                    // back to the single column.
                    if (window.formColumns == FormColumns.Two) {
                        TwoColumn(s, context, scanner) { submit() }
                    } else {
                        SingleColumn(s, context, scanner) { submit() }
                    }
                }
            }

            // Consent sheet, shown until dismissed.
            if (!vm.consentSheetDismissed) {
                // Drawn after the state switch inside the same Box, so the sheet lies on top of
                // whatever state is showing, loading and error included.
                ConsentGateSheet(
                    state = vm.consentSheetState,
                    strings = strings,
                    onGrant = vm::grantConsent,
                    onCancel = vm::dismissConsentSheet,
                )
            }
        }
    }
}

/** Request kinds offered: all of them for a supervisor, otherwise the context's allowed list. */
private fun allowedKinds(context: FormContext): List<RequestKind> =
    if (context.role == Role.SUPERVISOR) RequestKind.entries
    else context.allowedRequests

/** Snapshot of the form state used to work out the wizard steps. */
private fun viewState(s: CreateRequestState.Idle) = RequestFormView(
    kind = s.kind, leaveType = s.leaveType, date = s.date, endDate = s.endDate,
    documentAttached = s.document != null, excuse = s.excuse,
    carryHours = s.carryHours, clearRisk = s.clearRisk,
    abilityCode = s.abilityCode, note = s.note,
)

/**
 * Single-column layout: the rail, then the active step's content, then navigation, all in one
 * scrolling column.
 */
@Composable
private fun BoxScope.SingleColumn(
    s: CreateRequestState.Idle,
    context: FormContext,
    scanner: DocumentScanner?,
    onSubmit: () -> Unit,
) {
    // Width is capped at T.contentMax and the column is centred at the top of the parent Box,
    // which is why this is a BoxScope extension.
    Column(
        modifier = Modifier.widthIn(max = T.contentMax)
            .align(Alignment.TopCenter)
            .verticalScroll(rememberScrollState()),
    ) {
        WizardRail(s, context, Modifier.fillMaxWidth())
        // Detail shows the full form, kind selection included. Review shows the summary under the
        // form.context.table test tag. Done adds nothing between the rail and the navigation.
        when (s.step) {
            FormStep.Detail -> CreateRequestForm(s, context, scanner)
            FormStep.Review -> ReviewColumn(
                s, context,
                Modifier
                    .padding(T.s4)
                    .testTag("form.context.table"),
            )
            FormStep.Done -> {}
        }
        // Navigation is drawn for every step, Done included, and hands the submit callback on
        // unchanged.
        CreateRequestNav(s, onSubmit, Modifier.padding(T.s4))
    }
}

/** Two-column layout: kind selection beside the form, sharing the rail and navigation. */
@Composable
private fun BoxScope.TwoColumn(
    s: CreateRequestState.Idle,
    context: FormContext,
    scanner: DocumentScanner?,
    onSubmit: () -> Unit,
) {
    // The cap is twice the single-column width so that each half of the split keeps roughly the
    // single-column width.
    Column(
        Modifier.widthIn(max = T.contentMax * 2)
            .align(Alignment.TopCenter)
            .verticalScroll(rememberScrollState()),
    ) {
        WizardRail(s, context, Modifier.fillMaxWidth())
        // Only Detail is split. Every other step, Done included, renders ReviewColumn here.
        if (s.step == FormStep.Detail) {
            Row(
                Modifier
                    .padding(T.s4),
                horizontalArrangement = Arrangement.spacedBy(T.s3),
            ) {
                Column(Modifier.weight(1f)) {
                    // Supervisors are offered every RequestKind entry; any other role gets only
                    // the context's allowedRequests.
                    KindSelector(s, context, allowedKinds(context))
                    KindResolver(s)
                }
                Column(Modifier.weight(1f)) {
                    // The form is started with from = 1, while the left column already holds the
                    // kind selector and resolver.
                    CreateRequestForm(s, context, scanner, from = 1)
                }
            }
        } else {
            // Review uses a single column.
            ReviewColumn(s, context, Modifier.padding(T.s4).testTag("form.context.table"))
        }
        CreateRequestNav(s, onSubmit, Modifier.padding(T.s4))
    }
}

/** Progress segments for the wizard steps, followed by the active step's label. */
@Composable
private fun WizardRail(
    s: CreateRequestState.Idle,
    context: FormContext,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings.current
    // The step list is recomputed from a fresh snapshot of the idle state plus the context, so the
    // number of segments can change as the form is filled in.
    val steps = net.zalledor.shared.requests.WizardStep.steps(viewState(s), context)
    Row(
        modifier.padding(T.s4).testTag("form.wizard.rail"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(T.s2),
    ) {
        // Each step gets one equal-width segment, filled when its 1-based position is at or below
        // the active step number. With three steps and step.number 2, segments 0 and 1 are primary
        // and segment 2 uses the rule colour.
        steps.forEachIndexed { i, step ->
            Box(
                Modifier
                    .height(6.dp)
                    .weight(1f)
                    .background(
                        if (i + 1 <= s.step.number) Ink.primary else Ink.rule,
                        RoundedCornerShape(3.dp),
                    ),
            )
        }
    }
    // The label sits outside the Row, so it lands below the rail in the caller's Column rather
    // than beside the segments.
    Text(
        strings.get(s.step.labelKey),
        Modifier.padding(horizontal = T.s4).testTag("form.wizard.step.active"),
        color = Ink.quiet,
        style = TypeScale.caption,
    )
}

/** The swap's two sides: which of their shifts the nurse gives, and which of theirs they take. */
@Composable
private fun SwapPicker(
    rosters: List<net.zalledor.shared.requests.SwapRoster>,
    peers: List<net.zalledor.shared.requests.SwapPeer>,
    shift: String?,
    onPick: (String?) -> Unit,
    strings: Strings,
) {
    // Local to the picker; the parent only ever sees the combined shift string reported through
    // onPick.
    var roster by remember { mutableStateOf<String?>(null) }
    var peer by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Field(label = strings.get(K.leaveSwapGive)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a roster clears the chosen peer and reports null, so the parent's shift
                // stays unset until a peer from the new roster is picked.
                rosters.forEach { rotation ->
                    ChoiceRow(
                        selected = roster == rotation.rosterId,
                        onClick = { roster = rotation.rosterId; peer = null; onPick(null) },
                    ) {
                        Column {
                            Text(rotation.label, style = NurseSync.type.bodyBold)
                            Text("${rotation.startDate}  ${rotation.endDate}", style = NurseSync.type.caption, color = NurseSync.colors.fgMuted)
                        }
                    }
                }
            }
        }
        // Peers are offered only after a roster is chosen; a peer pick reports "rosterId/userId",
        // for example roster r1 with user u7 gives "r1/u7".
        roster?.let { picked ->
            Field(label = strings.get(K.leaveSwapTake)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    peers.forEach { candidate ->
                        ChoiceRow(
                            selected = peer == candidate.userId,
                            onClick = { peer = candidate.userId; onPick("$picked/${candidate.userId}") },
                        ) {
                            UserMiniCard(candidate.name)
                        }
                    }
                }
            }
        }
        // The note is driven by the parent's shift, so it shows only once a full pair has been
        // reported.
        if (shift != null) {
            Text(
                strings.get(K.leaveSwapNote),
                style = NurseSync.type.bodySm,
                color = NurseSync.colors.fgSubtle,
                modifier = Modifier.testTag("label-new-request-swap-note")
            )
        }
    }
}

/**
 * The name is truncated to one line and takes the remaining width. The remove link's click label
 * names the file for accessibility services.
 */
@Composable
private fun AttachedDocument(document: Document, strings: Strings, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        FileTypeBadge(document.name)
        Text(document.name, style = NurseSync.type.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(
            strings.get(K.leaveRemove),
            style = NurseSync.type.labelSm,
            color = NurseSync.colors.link,
            modifier = Modifier.clickable(
                onClickLabel = strings.get(K.leaveRemoveLabel, document.name),
                onClick = onRemove,
            ).padding(horizontal = 8.dp, vertical = 6.dp).testTag("action-attached-document-remove"),
        )
    }
}
