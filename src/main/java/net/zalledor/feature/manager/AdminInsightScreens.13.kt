/*
 * Shows an admin's pilot metrics. They are loaded through HttpApi for a PilotFilter, and picking a
 * metric opens its detail screen. Each successful load stores the payload together with the filter
 * it came from (payloadFilter), so report-link and PDF requests always use the filter of the view
 * on screen. Loads, report-link fetches and PDF exports each get their own remembered scope, so
 * closing the link dialog can cancel the link and PDF jobs without touching a running load.
 * Filters that include internal data wait for a confirmation dialog before any load starts.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import net.zalledor.design.NIcons
import net.zalledor.shared.admin.PilotFilter
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun PilotStatsScreen(
    api: HttpApi,
    strings: Strings,
    onBack: () -> Unit,
    onOpenAccount: (String) -> Unit,
) {
    // The three scopes are separate so that cancelChildren on the link or PDF scope leaves a
    // metrics load or a clipboard write on scope running.
    val scope = rememberCoroutineScope()
    val linkScope = rememberCoroutineScope()
    val pdfScope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val pdfExporter = rememberPilotPdfExporter()
    var filter by remember { mutableStateOf(PilotFilter()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var payload by remember { mutableStateOf<PilotView?>(null) }
    var selectedMetric by remember { mutableStateOf<PilotMetric?>(null) }
    var showInternal by remember { mutableStateOf(false) }
    var pendingConfirm by remember { mutableStateOf<PilotFilter?>(null) }
    var draftFilter by remember { mutableStateOf(PilotFilter()) }
    // Holds the filter the current payload was loaded with. The report link and the PDF file name
    // read this, not the filter being edited.
    var payloadFilter by remember { mutableStateOf(PilotFilter()) }
    var reportLinkOpen by remember { mutableStateOf(false) }
    var reportUrl by remember { mutableStateOf<String?>(null) }
    var reportLinkError by remember { mutableStateOf(false) }
    var pdfExporting by remember { mutableStateOf(false) }
    var exportMenuOpen by remember { mutableStateOf(false) }
    var exportError by remember { mutableStateOf(false) }
    var loadGeneration by remember { mutableStateOf(0) }
    val postExportFallback = strings.get(K.pilotExportPostError)

    // Resets every report-link and export flag, which closes the dialog. Passing cancelRequest =
    // false keeps any job on linkScope or pdfScope alive; the Done button does this.
    fun closeReportLink(cancelRequest: Boolean = true) {
        if (cancelRequest) {
            // cancelChildren cancels only the launched jobs and leaves each scope usable, so
            // openReportLink and exportPdf can launch again right after calling this.
            linkScope.coroutineContext.cancelChildren()
            pdfScope.coroutineContext.cancelChildren()
        }
        reportLinkOpen = false
        reportUrl = null
        reportLinkError = false
        pdfExporting = false
        exportError = false
    }

    // Runs on scope. On success it replaces the payload and records the filter in both
    // payloadFilter and draftFilter. On failure it keeps the old payload, so earlier data stays
    // visible beside the error message. isLoading is cleared after either outcome of the latest
    // load.
    fun loadPilot(filter: PilotFilter) {
        val generation = ++loadGeneration
        scope.launch {
            isLoading = true
            error = null
            val result = api.pilotMetrics(filter)
            // A newer load has started; its result and isLoading belong to it.
            if (generation != loadGeneration) return@launch
            result.onSuccess {
                payload = it
                payloadFilter = filter
                draftFilter = filter
                // Clears the selection so the screen does not show a detail for a metric from the
                // replaced payload.
                selectedMetric = null
            }.onFailure {
                // The shown text comes from the failure, with the localized load-error string
                // passed as the fallback.
                error = it.userFacingMessage(fallback = strings.get(K.pilotLoadError))
            }
            isLoading = false
        }
    }

    /** Drops the loaded view and switches to another filter. */
    fun filter(nextFilter: PilotFilter) {
        payload = null
        filter = nextFilter
    }

    // Filter changes from the content come through here. A filter with includeInternal set is
    // parked in pendingConfirm, which shows the confirmation dialog. Any other filter loads at
    // once.
    fun request(nextFilter: PilotFilter) {
        if (nextFilter.includeInternal) {
            pendingConfirm = nextFilter
        } else {
            filter = nextFilter
            loadPilot(nextFilter)
        }
    }

    // Closing first cancels an older link or PDF job and clears reportUrl. That way the dialog
    // shows the generating spinner until this request answers.
    fun openReportLink() {
        closeReportLink()
        reportLinkOpen = true
        linkScope.launch {
            api.pilotReportLink(payloadFilter)
                .onSuccess { url -> reportUrl = url }
                .onFailure { reportLinkError = true }
        }
    }

    // Does nothing until a URL has arrived. A clipboard failure is reported through the dialog's
    // error banner rather than thrown.
    fun copyReportLink() {
        val link = reportUrl ?: return
        scope.launch {
            try {
                clipboard.setText(AnnotatedString(link))
            } catch (_: Throwable) {
                reportLinkError = true
            }
        }
    }

    /** Exports the currently-loaded view as a PDF. */
    fun exportPdf() {
        // Closing the link dialog first cancels any link fetch or earlier export, so only one
        // export job is in flight on pdfScope.
        closeReportLink()
        pdfExporting = true
        pdfScope.launch {
            val cached = reportUrl?.takeIf { reportLinkOpen && reportLinkError.not() }
            val linkResult = if (cached != null) {
                Result.success(cached)
            } else {
                api.pilotReportLink(payloadFilter)
            }
            // mapCatching turns any exception from the download or the size check into a failure.
            // For example, a body of exactly PilotPdf.MAX_BYTES fails because the check is
            // strictly less-than.
            linkResult.mapCatching { url ->
                api.client.get(url) { accept(ContentType.Application.Pdf) }
                    .bodyAsBytes()
                    .also {
                        require(it.size < PilotPdf.MAX_BYTES) { "The PDF is larger than is accepted." }
                    }
            }.onSuccess { bytes ->
                val slug = filterSlug(payloadFilter)
                // The file name is derived from payloadFilter, so the saved PDF is named after the
                // view it was exported from.
                pdfExporter.save(bytes, "wardly-pilot-$slug.pdf")
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                exportError = true
                // Any failure in the link request, download, size check or save sets both
                // exportError and reportLinkError.
                reportLinkError = true
                error = failure.userFacingMessage(fallback = postExportFallback)
            }
            // Runs after success or failure. If the job is cancelled this line is not reached, but
            // closeReportLink clears pdfExporting itself.
            pdfExporting = false
        }
    }

    // The Unit key makes this run once when the screen enters composition, using the initial
    // filter.
    LaunchedEffect(Unit) { loadPilot(filter) }

    // These state reads are copied into locals so the null checks below can smart-cast; delegated
    // state properties cannot be smart-cast.
    val current = payload
    val selected = selectedMetric
    when {
        // While a metric is selected, its detail screen replaces the whole admin screen. Back only
        // clears the selection, so the list returns without reloading.
        selected != null -> PilotMetricDetailScreen(selected, strings, onBack = { selectedMetric = null })
        else -> AdminScreen(
            title = strings.get(K.pilotTitle),
            strings = strings,
            onBack = onBack,
            status = if (isLoading && current == null) PanelStatus.Loading else PanelStatus.Ready,
            statusRetry = { loadPilot(filter) },
            statusErrorMessage = error,
            actions = {
                IconButton(onClick = { exportMenuOpen = true }, enabled = current != null && !isLoading) {
                    Icon(NIcons.share, contentDescription = strings.get(K.pilotExport))
                }
                DropdownMenu(expanded = exportMenuOpen, onDismissRequest = { exportMenuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(strings.get(K.pilotExport)) },
                        onClick = { exportMenuOpen = false; exportPdf() },
                    )
                    DropdownMenuItem(
                        text = { Text(strings.get(K.pilotReportLinkTitle)) },
                        onClick = { exportMenuOpen = false; openReportLink() },
                    )
                }
            },
        ) {
            // Content is drawn only once a payload exists. Until then AdminScreen shows Loading,
            // and it shows Loading only while no payload is present, so a reload keeps the old
            // content on screen.
            if (current != null) {
                PilotStatsContent(
                    payload = current,
                    strings = strings,
                    filter = filter,
                    isLoading = isLoading,
                    error = null,
                    onFilterChange = { request(it) },
                    onToggleIncludeInternal = { showInternal = true },
                    onOpenEvents = {},
                    onOpenAccounts = {},
                    onOpenDetails = { metric -> selectedMetric = metric },
                    canManageLinks = true,
                    onOpenAccount = onOpenAccount,
                    onOpenReporterAccount = onOpenAccount,
                )
            }

            // The dialog body has three states, checked in order: the error banner, a spinner
            // while reportUrl is null, and the copy and done buttons once a URL exists.
            if (reportLinkOpen) {
                NDialog(
                    title = strings.get(K.pilotReportLinkTitle),
                    onDismiss = { closeReportLink() },
                    primaryAction = null,
                    secondaryAction = NDialogAction(
                        strings.get(K.close),
                        { closeReportLink() },
                        testTag = "pilot-report-link-close",
                    ),
                    testTag = "pilot-report-link-dialog",
                ) {
                    Text(
                        strings.get(K.pilotReportLinkBody),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    FieldLabel(strings.get(K.ntagUrlLabel))
                    // The field is read-only with an ignored onValueChange and shows an empty
                    // string while the link is pending.
                    OutlinedTextField(
                        value = reportUrl ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = {},
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("pilot-report-link-url"),
                    )
                    when {
                        // An error is checked before the URL, so a clipboard failure after a URL
                        // arrived still shows the banner. Retry clears the flag and starts a fresh
                        // fetch through openReportLink.
                        reportLinkError -> ErrorBanner(
                            message = strings.get(K.pilotReportLinkError),
                            tag = "pilot-report-link-error",
                            action = { reportLinkError = false; openReportLink() },
                            retryLabel = strings.get(K.retry),
                        )
                        reportUrl == null -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("pilot-report-link-generating"),
                        ) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                strings.get(K.pilotReportLinkGenerating),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        else -> Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Button(
                                onClick = { copyReportLink() },
                                shape = NShape.button,
                                modifier = Modifier.weight(1f).testTag("pilot-report-link-copy"),
                            ) {
                                Icon(NIcons.add, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text(strings.get(K.pilotReportLinkCopy))
                            }
                            // Done closes the dialog with cancelRequest = false, so jobs on the
                            // link and PDF scopes are not cancelled.
                            OutlinedButton(
                                onClick = { closeReportLink(cancelRequest = false) },
                                shape = NShape.button,
                                modifier = Modifier.weight(1f).testTag("pilot-report-link-done"),
                            ) {
                                Text(strings.get(K.pilotReportLinkDone))
                            }
                        }
                    }
                }
            }

            // The dialog stays up as long as a filter is parked in pendingConfirm. Dismissing or
            // cancelling just drops it, so the current view and filter stay unchanged.
            if (pendingConfirm != null) {
                NDialog(
                    title = strings.get(K.pilotIncludeLabQaConfirmTitle),
                    message = strings.get(K.pilotIncludeLabQaConfirmBody),
                    onDismiss = { pendingConfirm = null },
                    primaryAction = NDialogAction(
                        strings.get(K.pilotIncludeLabQaConfirmAction),
                        {
                            // The copy forces includeInternal on. The null check skips a second
                            // tap that arrives after pendingConfirm was cleared.
                            val next = pendingConfirm?.copy(includeInternal = true)
                            if (next != null) {
                                // Clearing before loading closes the dialog at once, while
                                // loadPilot continues on its own scope.
                                pendingConfirm = null
                                filter = next
                                loadPilot(next)
                            }
                        },
                        testTag = "pilot-qa-confirm",
                    ),
                    secondaryAction = NDialogAction(
                        strings.get(K.cancel),
                        { pendingConfirm = null },
                    ),
                )
            }
        }
    }
}
