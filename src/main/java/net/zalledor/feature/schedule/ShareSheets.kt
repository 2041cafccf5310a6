/*
 * Builds the Compose sheets that let staff share a roster subject: a PDF pill, a two-choice PDF
 * sheet, and a full share sheet offering a PDF, a calendar file, a spreadsheet and share links.
 * rememberPdfShare returns a callback that launches sharePdf in a coroutine scope tied to the
 * composition. ShareSheet keeps busy, error, notice and a generation counter in remembered state.
 * Each non-PDF action goes through runShare, which runs one exchange and hands its file or text to
 * the platform. It then bumps the generation so the list of existing links is read again.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ShareStep
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing

/**
 * Shows the download icon with the PDF's pill text and passes the click straight through.
 */
@Composable
fun PdfPill(pdf: RosterPdf, onClick: () -> Unit) {
    BarIcon(NIcons.download, pdf.pill, onClick = onClick)
}

/** The PDF share action, remembered for the current composition. */
@Composable
fun rememberPdfShare(pdf: RosterPdf): (department: String, whole: Boolean) -> Unit {
    // Context and toast are read here during composition, because the returned lambda later runs
    // outside composition where composition locals cannot be read.
    val context = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // The font face is built once and kept for as long as this call stays in composition, so
    // recompositions reuse it.
    val fontFace = remember { PdfFace(context) }
    // A new lambda is returned on each recomposition, but they all launch into the same remembered
    // scope, so a PDF job is cancelled if the caller leaves composition.
    return { department, whole ->
        scope.launch { sharePdf(pdf, department, whole, fontFace, toast, context) }
    }
}

/**
 * "Whole department" versus "the signed-in staff's own". [sharePdf] comes from the screen under
 * the sheet, so the share still runs once the sheet has closed.
 */
@Composable
fun RosterPdfSheet(pdf: RosterPdf, department: String, sharePdf: (String, Boolean) -> Unit, onDismiss: () -> Unit) {
    NSheet(onDismiss = onDismiss) {
        Column(
            Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            // Produces two buttons, the whole-department export first and the signed-in staff's
            // own second. Each button closes the sheet before starting the share.
            listOf(true, false).forEach { whole ->
                TonalButton(
                    onClick = { onDismiss(); sharePdf(department, whole) },
                    modifier = Modifier.fillMaxWidth().height(T.hPrimary),
                ) {
                    Icon(NIcons.download, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(T.s2))
                    Text(if (whole) pdf.wholeLabel else pdf.mineLabel, style = TypeScale.label)
                }
            }
        }
    }
}

/** Every way one subject can be shared, plus its existing links. */
@Composable
fun ShareSheet(
    sharing: Sharing,
    pdf: RosterPdf,
    subject: ShareSubject,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sharePdf = rememberPdfShare(pdf)

    // busy, error and notice are written only inside runShare. Every action card reads busy to
    // disable its button or show a spinner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Counts finished exchanges and keys the links lookup below. For example, creating a link
    // moves it from 0 to 1, so the list is read again and the new link appears.
    var generation by remember { mutableIntStateOf(0) }

    /** Runs one exchange and hands whatever it produced to the platform and the page. */
    fun runShare(exchange: suspend () -> ShareStep) {
        // Lets only one exchange run at a time. This matters for the revoke buttons, which are
        // never disabled while busy and rely on this check alone.
        if (busy) return
        // Clears the previous outcome so a stale error or notice is not shown beside the new
        // attempt.
        busy = true; error = null; notice = null
        scope.launch {
            val step = exchange()
            // The step's error and notice are shown as is, even when the step also carries a file
            // or text to hand over.
            error = step.error
            notice = step.notice
            // A failure to hand the result to the platform replaces the step's own error.
            try {
                // The file is handed over before the text. If both are present both are shared,
                // but a failure on the file skips the text.
                step.file?.let { shareFile(context, it.bytes, it.name, it.mimeType, it.subject) }
                step.text?.let { shareText(context, it, step.subject.orEmpty()) }
            } catch (failure: Throwable) {
                error = sharing.platformError
            }
            // busy is cleared only after the platform hand-off, so the buttons stay disabled until
            // the share intent has been started.
            busy = false
            generation++
        }
    }

    // A null result hides the PDF card. Otherwise the value is passed to sharePdf as the
    // department.
    val pdfScope = sharing.pdfWard(subject)
    val canMint = sharing.mayMint(subject)
    // The links are recomputed only when generation changes, not on every recomposition.
    val links = remember(generation) { sharing.links(subject) }

    NSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = T.gutter)
                .padding(bottom = T.s8)
                .verticalScroll(rememberScrollState()),
        ) {
            // A subject without a name shows only the title line.
            Text(sharing.title(subject), style = TypeScale.heading, color = Ink.primary)
            subject.name?.let {
                Text(it, style = TypeScale.caption, color = Ink.secondary, modifier = Modifier.padding(top = T.s1))
            }
            Spacer(Modifier.height(T.s5))

            // Printable PDF.
            if (pdfScope != null) {
                Card(
                    NIcons.download,
                    sharing.line(K.sharePdfHeading),
                    sharing.line(K.sharePdfBody),
                ) {
                    // Calls the PDF callback directly instead of going through runShare. It
                    // therefore neither sets busy nor shows an error or notice here, though it is
                    // disabled while another exchange runs.
                    PrimaryButton(
                        sharing.pdfAction(subject),
                        false,
                        onClick = { sharePdf(pdfScope, subject.isDepartment) },
                        enabled = !busy,
                    )
                }
                Spacer(Modifier.height(T.s4))
            }

            // Calendar file, offered for every subject.
            Card(
                NIcons.roster,
                sharing.line(K.shareCalendarFile),
                sharing.line(K.shareCalendarFileBody),
            ) {
                // The calendar card has no condition and appears for every subject.
                Action(
                    label = sharing.line(K.shareCalendarFileAction),
                    busy = busy,
                    enabled = !busy,
                    onClick = {
                        runShare { shareCalendarFile(sharing, subject) }
                    },
                )
            }

            // Department subjects can also be shared as a spreadsheet.
            if (subject.isDepartment) {
                Spacer(Modifier.height(T.s4))
                Card(
                    NIcons.roster,
                    sharing.line(K.shareSpreadsheet),
                    sharing.line(K.shareSpreadsheetBody),
                ) {
                    // Stays disabled until the subject has a schedule id. The caption below gives
                    // the reason when the id is missing.
                    Action(
                        label = sharing.line(K.shareSpreadsheetAction),
                        busy = busy,
                        enabled = !busy && subject.scheduleId != null,
                        onClick = {
                            runShare { shareSpreadsheet(sharing, subject) }
                        },
                    )
                    if (subject.scheduleId == null) {
                        Text(
                            sharing.line(K.scheduleNotPublished),
                            style = TypeScale.caption,
                            color = Ink.secondary,
                            modifier = Modifier.padding(top = T.s2),
                        )
                    }
                }
            }

            // The link card is drawn with a warning stroke and icon, and a warning note sits above
            // its create button.
            if (canMint) {
                Spacer(Modifier.height(T.s4))
                Card(
                    NIcons.link,
                    sharing.line(K.shareLinkHeading),
                    sharing.linkWhat(subject),
                    warn = true,
                ) {
                    Text(
                        sharing.line(K.shareLinkWhenNote),
                        style = TypeScale.caption,
                        color = Ink.warn,
                        modifier = Modifier.padding(bottom = T.s4),
                    )
                    Action(
                        label = sharing.line(K.shareLinkCreate),
                        busy = busy,
                        enabled = !busy,
                        onClick = {
                            runShare { createShareLink(sharing, subject) }
                        },
                    )
                }
            }

            // An error and a notice can appear together, since runShare sets both from the same
            // step.
            error?.let { Text(it, style = TypeScale.body, color = Ink.bad, modifier = Modifier.padding(top = T.s4)) }
            notice?.let { Text(it, style = TypeScale.body, color = Ink.good, modifier = Modifier.padding(top = T.s4)) }

            // The section also appears when minting is not allowed but links already exist, so
            // those links can still be seen and revoked. When minting is allowed, it appears even
            // with no links and shows the empty-state line.
            if (canMint || links.isNotEmpty()) {
                Spacer(Modifier.height(T.s6))
                Text(sharing.line(K.shareLinkExisting), style = TypeScale.heading, color = Ink.primary)
                Text(
                    sharing.line(K.shareLinkExistingNote),
                    style = TypeScale.caption,
                    color = Ink.secondary,
                    modifier = Modifier.padding(top = T.s1, bottom = T.s3),
                )
                if (links.isEmpty()) {
                    Text(sharing.line(K.shareLinkNone), style = TypeScale.caption, color = Ink.secondary)
                } else {
                    NCard {
                        // A hairline is drawn only between rows, never above the first.
                        links.forEachIndexed { index, link ->
                            if (index > 0) HairLine()
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = T.s2),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(sharing.line(K.shareLinkExpiresLabel), style = TypeScale.caption, color = Ink.secondary)
                                    LtrText(sharing.stamp(link), TypeScale.label, Ink.primary)
                                }
                                // Expired links are shown in the quiet colour, and all others in
                                // the warning colour.
                                Text(
                                    sharing.state(link),
                                    style = TypeScale.caption,
                                    color = if (sharing.expired(link)) Ink.quiet else Ink.warn,
                                )
                                // Revoking goes through runShare, so the generation bump
                                // afterwards refreshes the list and the revoked link's new state
                                // shows.
                                TextButton(onClick = {
                                    runShare { revokeShareLink(sharing, link) }
                                }) {
                                    Text(sharing.line(K.shareLinkRevoke), style = TypeScale.label, color = Ink.bad)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * When warn is set, both the outline and the icon take the warning colour; otherwise the card has
 * no stroke and an accent icon. The caller's content is laid out below the body text.
 */
@Composable
private fun Card(icon: ImageVector, title: String, body: String, warn: Boolean = false, content: @Composable () -> Unit) {
    NCard(startRule = if (warn) Ink.warn else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = if (warn) Ink.warn else Ink.accent)
            Spacer(Modifier.size(T.s3))
            Text(title, style = TypeScale.label, color = Ink.primary)
        }
        Text(body, style = TypeScale.caption, color = Ink.secondary, modifier = Modifier.padding(top = T.s2, bottom = T.s4))
        content()
    }
}

/**
 * busy and enabled are separate, so a button can be disabled for its own reason, such as a missing
 * schedule id, without showing the spinner.
 */
@Composable
private fun Action(label: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    TonalButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(T.hPrimary),
        enabled = enabled,
    ) {
        // While busy, every action shows the spinner in place of its label, not just the one that
        // was pressed.
        if (busy) {
            CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp)
        } else {
            Text(label, style = TypeScale.label)
        }
    }
}
