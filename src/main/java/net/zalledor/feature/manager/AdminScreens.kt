/*
 * The admin centre's screens and their shared pieces: an app-bar sign-out action guarded by a
 * confirm dialog, a section title row with an optional trailing slot, a card that reports a failed
 * section load, a link row, the admin centre tab (dashboard, store lines, hospitals, health, the
 * support, error and pilot links, recent activity; each block loads on its own and retries on its
 * own), the hospital card and a hospital's detail screen (its wards, job mix and accounts link).
 * Each takes its labels from the passed Strings by key, and callers supply the actions to run;
 * taps become route strings passed to the caller's open.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ActivityRowView
import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.OpsAlert
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Tone

/** App-bar sign-out action: an icon that opens a confirm dialog before signing out. */
@Composable
fun SignOutAction(s: Strings, signOut: () -> Unit) {
    // Dialog visibility is remembered local state, so it survives recomposition, starts hidden,
    // and resets when this action leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    BarIcon(
        icon = NIcons.signOut,
        contentDescription = s.get(K.signOut),
        onClick = { showDialog = true },
    )
    if (showDialog) {
        // Only cancel resets showDialog; confirm hands straight to signOut and leaves the flag as
        // it is.
        ConfirmDialog(
            title = s.get(K.signOutConfirmTitle),
            body = s.get(K.signOutConfirmBody),
            confirmLabel = s.get(K.signOut),
            cancelLabel = s.get(K.cancel),
            destructive = true,
            onConfirm = signOut,
            onDismiss = { showDialog = false },
        )
    }
}

/** A section eyebrow title. An optional trailing slot shares the row. */
@Composable
fun OpsTitle(
    text: String,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all width the trailing slot does not use, pushing that slot to
        // the row's end; with no trailing slot the text fills the row.
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = TypeScale.eyebrow,
            color = Ink.quiet,
        )
        trailing?.invoke()
    }
}

/** A section load failure: the message with a retry button, or the forbidden title
 *  without a retry when access is forbidden. */
@Composable
fun BlockFailure(
    f: Load.Failed,
    s: Strings,
    retry: () -> Unit,
) {
    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description; the lock or warn choice
            // follows f.forbidden, like the text and retry button below.
            Icon(
                imageVector = if (f.forbidden) NIcons.lock else NIcons.warn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Ink.quiet,
            )
            Spacer(Modifier.width(T.s3))
            Text(
                if (f.forbidden) s.get(K.forbiddenTitle) else f.text,
                modifier = Modifier.weight(1f),
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            // Retry shows only for non-forbidden failures; a forbidden load shows the fixed
            // forbidden title and never f.text.
            if (!f.forbidden) {
                TextButton(onClick = retry) { Text(s.get(K.retry), style = TypeScale.label) }
            }
        }
    }
}

/*
 * Builds admin-area screens: a tappable card row that works as a navigation link, and the admin
 * centre tab page. AdminCenterScreen puts a sign-out action in the TabPage header and passes its
 * Ops, Strings and open callback down to AdminCenterContent.
 */
/** An NCard that navigates to a drill-in screen, with a trailing chevron. */
@Composable
fun LinkRow(icon: ImageVector, title: String, line: String? = null, onClick: () -> Unit) {
    NCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description leaves the icon decorative, so the title text carries
            // the meaning.
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = net.zalledor.design.Ink.quiet)
            Spacer(Modifier.width(T.s3))
            // Weight 1f gives the text column all remaining width, which pushes the chevron to the
            // trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = TypeScale.label, color = net.zalledor.design.Ink.primary)
                // The optional line appears in the warning colour only when non-null; null leaves
                // no empty gap.
                line?.let { Text(it, style = TypeScale.caption, color = net.zalledor.design.Ink.warn) }
            }
            Icon(net.zalledor.design.NIcons.next, null, Modifier.size(17.dp), tint = net.zalledor.design.Ink.line)
        }
    }
}

// ─── Admin Centre ──────

/** Admin centre tab page with a sign-out action. */
@Composable
fun AdminCenterScreen(o: Ops, s: Strings, signOut: () -> Unit, open: (String) -> Unit) {
    // The content lambda forwards the refresh key and the reload to AdminCenterTab.
    TabPage(
        title = s.get(K.opsCenterTitle),
        s = s,
        actions = { SignOutAction(s, signOut) },
    ) { generation, reload -> AdminCenterTab(s, o, open, generation, reload) }
}

/**
 * The admin centre tab: the dashboard, the store block, hospitals, health,
 * the support, error and pilot links, and the recent activity.
 */
@Composable
private fun ColumnScope.AdminCenterTab(
    strings: Strings,
    ops: Ops,
    navigate: (String) -> Unit,
    loadKey: Int,
    @Suppress("UNUSED_PARAMETER") reload: () -> Unit,
) {
    // ── The dashboard ────────────────────────────────────────────────
    var overviewAttempts by remember { mutableIntStateOf(0) }
    // The key is a sum: with loadKey 2 and one retry it is 3. The retry lambda below only
    // increments overviewAttempts, so only this block's key moves.
    val overview = rememberLoad(
        strings,
        loadKey + overviewAttempts,
    ) { ops.overview() }
    // Binding the state to l lets each is-branch smart-cast it, so Ready's value and Failed's
    // details can be read.
    when (val l = overview) {
        Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 96)
        is Load.Failed -> BlockFailure(l, strings) { overviewAttempts++ }
        is Load.Ready -> {
            val data = l.value
            // The alerts heading, the cards and the trailing spacer appear only when there is at
            // least one alert.
            if (data.alerts.isNotEmpty()) {
                OpsTitle(strings.get(K.opsAlertsTitle))
                // An alert marked bad gets the Ink.bad tone and others get none; a tap goes
                // through openAlertLink, which opens the alert's link.
                data.alerts.forEach { alert ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.S2),
                        startRule = if (alert.bad) Ink.bad else null,
                        onClick = { openAlertLink(navigate, alert) },
                    ) {
                        Text(alert.text, style = TypeScale.label, color = Ink.primary)
                        // The items line is shown only when non-empty and is cut to two lines.
                        if (alert.items.isNotEmpty()) {
                            Spacer(Modifier.height(T.S1))
                            Text(alert.items, style = TypeScale.caption, color = Ink.secondary, maxLines = 2)
                        }
                    }
                }
                Spacer(Modifier.height(T.S6))
            }

            // The figures grid gets null instead of navigate, unlike the accounts grid below,
            // which gets the real callback.
            FigureGrid(data.figures, strings, open = null)

            Spacer(Modifier.height(T.S1))
            Text(
                strings.get(K.opsWindows),
                style = TypeScale.caption,
                color = Ink.quiet,
                modifier = Modifier.padding(horizontal = T.S2),
            )

            Spacer(Modifier.height(T.S5))
            OpsTitle(strings.get(K.opsAccountsByState))
            FigureGrid(data.accounts, strings, navigate)

            Spacer(Modifier.height(T.S6))
            OpsTitle(strings.get(K.opsRequestsTitle))
            NCard(
                onClick = { navigate("/admin/verifications") },
            ) {
                // This card always leads to the verifications route, whatever the request numbers
                // are.
                Text(data.requests.pending, style = TypeScale.label, color = Ink.primary)
                // The oldest, averageWhy, average and window values are each optional and drawn on
                // their own, so any mix of them can appear.
                data.requests.oldest?.let {
                    Spacer(Modifier.height(T.S1))
                    Text(it, style = TypeScale.caption, color = Ink.secondary)
                }
                Spacer(Modifier.height(T.S4))
                Text(strings.get(K.opsAvgDecision), color = Ink.secondary, style = TypeScale.caption)
                Spacer(Modifier.height(T.S1))
                data.requests.averageWhy?.let { Text(it, style = TypeScale.label, color = Ink.quiet) }
                // The average is drawn with LtrText in the figure style.
                data.requests.average?.let { LtrText(it, style = TypeScale.figure, color = Ink.primary) }
                data.requests.window?.let {
                    Spacer(Modifier.height(T.S1))
                    Text(it, style = TypeScale.caption, color = Ink.secondary)
                }
            }
        }
    }

    // ── The store ────────────────────────────────────────────────────
    Spacer(Modifier.height(T.S6))
    // The store block gets loadKey but no attempt counter from this tab.
    StoreBlock(ops, strings, loadKey, navigate)

    // ── Hospitals ────────────────────────────────────────────────────
    Spacer(Modifier.height(T.S6))
    OpsTitle(strings.get(K.opsHospitalsTitle))
    var hospitalsAttempts by remember { mutableIntStateOf(0) }
    val hospitals = rememberLoad(
        strings,
        loadKey + hospitalsAttempts,
    ) { ops.hospitals() }
    when (val l = hospitals) {
        Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 120)
        is Load.Failed -> BlockFailure(l, strings) { hospitalsAttempts++ }
        is Load.Ready -> {
            val list = l.value
            // An empty hospital list shows an empty state rather than an empty column.
            if (list.isEmpty()) {
                EmptyState(
                    title = strings.get(K.opsHospitalsEmpty),
                    body = strings.get(K.opsHospitalsEmptyBody),
                    icon = NIcons.building,
                )
            } else {
                list.forEach { h ->
                    Box(Modifier.padding(bottom = T.S3)) {
                        // Each card's click hands its own hospital to openHospital, which opens
                        // the hospital's detail.
                        HospitalCard(h) { openHospital(navigate, h) }
                    }
                }
            }
        }
    }

    // ── Health ───────────────────────────────────────────────────────
    Spacer(Modifier.height(T.S6))
    OpsTitle(strings.get(K.opsHealthTitle))
    var healthAttempts by remember { mutableIntStateOf(0) }
    val health = rememberLoad(
        strings,
        loadKey + healthAttempts,
    ) { ops.health() }
    when (val l = health) {
        Load.Loading -> LoadingSkeleton(rows = 1, rowHeight = 220)
        is Load.Failed -> BlockFailure(l, strings) { healthAttempts++ }
        is Load.Ready -> {
            // The whole health card is one tap target leading to the health route.
            NCard(onClick = { navigate("/admin/health") }) {
                l.value.forEach { row ->
                    Row(
                        modifier = Modifier.heightIn(min = 40.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A weight with fill = false lets a long name shrink instead of pushing
                        // the chip out, while a short name does not stretch.
                        Text(
                            row.name,
                            modifier = Modifier.weight(1f, fill = false),
                            style = TypeScale.label,
                            color = Ink.primary,
                        )
                        Spacer(Modifier.width(T.S3))
                        // The row's tone is mapped through toneOf before the chip gets it.
                        StatusChip(row.state, toneOf(row.tone))
                    }
                }
            }
        }
    }

    // ── Support, errors and pilot links ──────────────────────────────
    Spacer(Modifier.height(T.S6))
    // This load uses loadKey alone and has no retry or failure view. The subtitle is built only
    // from a Ready value, so while loading or after a failure the row shows without a subtitle.
    val waiting = rememberLoad(strings, loadKey) { ops.supportWaiting() }
    LinkRow(
        NIcons.mail,
        strings.get(K.supportAdminTitle),
        (waiting as? Load.Ready)?.let { ops.supportWaitingLine(it.value) },
    ) { navigate("/admin/support") }
    Spacer(Modifier.height(T.S3))
    // The errors and pilot rows load nothing and only navigate.
    LinkRow(NIcons.warn, strings.get(K.adminErrorsTitle)) { navigate("/admin/errors") }

    // The pilot dashboard.
    Spacer(Modifier.height(T.S3))
    LinkRow(NIcons.chart, strings.get(K.pilotTitle)) { navigate("/admin/pilot-stats") }

    // ── Activity ─────────────────────────────────────────────────────
    Spacer(Modifier.height(T.S6))
    // The heading takes a trailing slot here, holding a button that opens the full activity list.
    OpsTitle(strings.get(K.opsActivityTitle)) {
        TextButton({ navigate("/admin/activity") }) {
            Text(strings.get(K.opsActivityAll), style = TypeScale.label)
        }
    }
    var activityAttempts by remember { mutableIntStateOf(0) }
    val activity = rememberLoad(
        strings,
        loadKey + activityAttempts,
    ) { loadActivityPage(ops) }
    when (val l = activity) {
        Load.Loading -> LoadingSkeleton(rows = 1, rowHeight = 180)
        is Load.Failed -> BlockFailure(l, strings) { activityAttempts++ }
        is Load.Ready -> {
            val page = l.value
            // An empty page shows an empty state; otherwise all rows share one card.
            if (page.rows.isEmpty()) {
                EmptyState(
                    title = strings.get(K.opsActivityEmpty),
                    body = strings.get(K.opsActivityEmptyBody),
                    icon = NIcons.history,
                )
            } else {
                NCard {
                    page.rows.forEach { row -> ActivityLine(row) }
                }
            }
        }
    }
}

/**
 * Passes the alert's link to onOpen unchanged.
 */
private fun openAlertLink(onOpen: (String) -> Unit, alert: OpsAlert) = onOpen(alert.link)

@Composable
private fun StoreBlock(ops: Ops, strings: Strings, refresh: Int, onOpen: (String) -> Unit) {
    OpsTitle(strings.get(K.strTitle)) {
        // Keyed on onOpen, so the lambda is rebuilt only when onOpen changes.
        val openAll = remember(onOpen) { { onOpen("/admin/store-reviews") } }
        TextButton(onClick = openAll) { Text(strings.get(K.strOpenAll), style = TypeScale.label) }
    }
    // Survives recomposition; with refresh 2 and one retry, rememberLoad gets 3.
    var local by remember { mutableIntStateOf(0) }
    val load = rememberLoad(strings, refresh + local) { ops.storeLines() }
    when (val s = load) {
        Load.Loading -> LoadingSkeleton(1, 120)
        is Load.Failed -> {
            val retry = remember { { local += 1 } }
            BlockFailure(s, strings, retry)
        }
        is Load.Ready -> NCard {
            Text(strings.get(K.strBlurb), color = Ink.secondary, style = TypeScale.caption)
            s.value.forEach { line ->
                val open = remember(onOpen, line) { { onOpen(line.link) } }
                // The minimum height keeps each row at least T.tapMin tall.
                Box(Modifier.fillMaxWidth().heightIn(min = T.tapMin).clickable(onClick = open), contentAlignment = Alignment.CenterStart) {
                    Text(line.text, color = Ink.primary, style = TypeScale.label)
                }
            }
            Text(strings.get(K.strNewMeaning), color = Ink.quiet, style = TypeScale.caption)
        }
    }
}

/**
 * The path is the prefix plus the id: id 42 gives "/admin/hospitals/42".
 */
private fun openHospital(onOpen: (String) -> Unit, hospital: HospitalCardView) = onOpen("/admin/hospitals/" + hospital.id)

/*
 * Builds the admin Compose views for hospitals: a summary card for one hospital, a row for each
 * activity, and the screen for a single hospital. HospitalCard stacks the preformatted texts from
 * a HospitalCardView and hands the gaps text to GapsLine, which styles it by tone.
 * AdminHospitalScreen keeps a mutable title state and passes it, along with the ops, id and
 * callbacks, to adminHospitalContent inside a TabPage that displays title.value.
 */
/**
 * The hospital card: name, people, rosters, the toned gaps line and,
 * when present, the waiting line.
 */
@Composable
fun HospitalCard(view: HospitalCardView, onClick: (() -> Unit)? = null) {
    NCard(onClick = onClick) {
        Text(
            view.name,
            style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s2))
        Text(view.people, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        Text(view.rosters, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        GapsLine(text = view.gaps, tone = view.gapsTone)
        // The waiting line and its spacer are drawn only when waiting is non-null, so the card
        // gains no extra gap when it is absent.
        view.waiting?.let {
            Spacer(Modifier.height(T.s1))
            Text(it, style = TypeScale.caption, color = Ink.secondary)
        }
    }
}

@Composable
private fun GapsLine(text: String, tone: Tone) {
    // A Neutral tone is shown in quiet ink at normal weight. Any other tone is emphasized in
    // semibold, using the colour that toneOf returns for it.
    if (tone == Tone.Neutral) {
        Text(text, style = TypeScale.caption, color = Ink.quiet)
    } else {
        Text(
            text,
            style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
            color = toneOf(tone),
        )
    }
}

/** One activity row: label, who and, when known, the time as left-to-right text. */
@Composable
fun ActivityLine(r: ActivityRowView) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = T.s3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(r.label, style = TypeScale.label, color = Ink.primary)
        Spacer(Modifier.height(T.s1))
        Text(r.who, style = TypeScale.caption, color = Ink.secondary)
        // When the time is null, the row ends after the who line. LtrText keeps the time
        // left-to-right even in a right-to-left layout.
        r.at?.let { LtrText(it, TypeScale.caption, Ink.quiet) }
    }
}

// ---------- The hospital ----------

/**
 * The admin view of one hospital, shown as a tab page whose title starts
 * as the hospitals title.
 */
@Composable
fun AdminHospitalScreen(
    o: Ops, s: Strings, id: String, back: () -> Unit, open: (String) -> Unit,
) {
    // Because remember has no keys, the default title is read only once. A title stored later by
    // the content survives recomposition.
    val title = remember { mutableStateOf(s.get(K.opsHospitalsTitle)) }
    // The generation and the reload action come from TabPage. The TabPage receiver is
    // forwarded as this.
    TabPage(title.value, back, s) { generation, reload ->
        adminHospitalTab(s, o, id, { it?.let(open) }, title, generation, reload)
    }
}

/*
 * Renders the hospital tab of the manager admin screen. A fetch for the given hospital id feeds a
 * load state that shows a skeleton, a failure view with retry, or the loaded content. Once loaded,
 * the hospital name and ward head ids are copied into the shared admin state. Then the hospital
 * card, per-job staff counts, an accounts button and one card per ward are drawn, and all link
 * taps go out through onOpenLink.
 */
// Hospital tab body: loading state, the hospital card, job counts, accounts button and ward cards.
@Composable
internal fun ColumnScope.adminHospitalTab(
    s: Strings,
    ops: Ops,
    hid: String,
    onOpenLink: (String?) -> Unit,
    titleState: MutableState<String>,
    generation: Int,
    reload: () -> Unit,
) {
    // Keyed on ops and hid, so the same fetch is reused across recompositions and rebuilt only
    // when either of them changes.
    val fetch = remember(ops, hid) { suspend { loadHospital(ops, hid) } }
    // The generation value goes in next to the fetch, and the reload callback is handed to the
    // failure branch so the user can retry.
    val load = rememberLoad(s, generation, loader = fetch)
    when (load) {
        Load.Loading -> LoadingSkeleton(3, 120)
        is Load.Failed -> Failed(load, s, reload)
        is Load.Ready -> {
            val h = load.value
            // Keyed on the hospital name, so the write below runs once per distinct name, not on
            // every recomposition.
            LaunchedEffect(h.card.name) {
                // The screen's title becomes the hospital's name.
                syncHospitalTitle(h, titleState)
            }
            HospitalCard(h.card, null)

            // The whole job section, title included, is skipped when there are no jobs, so no
            // empty card appears.
            if (h.jobs.isNotEmpty()) {
                Spacer(Modifier.height(T.s5))
                OpsTitle(s.get(K.opsStaffByJob))
                NCard {
                    for (j in h.jobs) {
                        Row(
                            modifier = Modifier.heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                j.name,
                                color = Ink.primary,
                                style = TypeScale.label,
                                modifier = Modifier.weight(1f),
                            )
                            LtrText(j.count, TypeScale.heading, Ink.primary)
                        }
                    }
                }
            }

            Spacer(Modifier.height(T.s4))
            // accountsLink is passed through unchanged, even when null, because onOpenLink accepts
            // a nullable link.
            TonalButton(onClick = { onOpenLink(h.accountsLink) }, modifier = Modifier.fillMaxWidth()) {
                Text(s.get(K.opsHospitalAccounts), style = TypeScale.label)
            }

            Spacer(Modifier.height(T.s5))
            OpsTitle(s.get(K.opsWardsTitle))
            for (card in h.wards) {
                // The link is copied to a local value so the null check below smart-casts it to
                // String inside the click lambda.
                val tapWard = card.link
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = if (tapWard == null) null else ({ onOpenLink(tapWard) }),
                ) {
                    Text(
                        card.name,
                        color = Ink.primary,
                        style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.height(T.s1))
                    // Wards without a head show their staff line in the warning colour.
                    Text(
                        card.people,
                        color = if (card.noHead) Ink.bad else Ink.secondary,
                        style = TypeScale.caption,
                    )
                    Spacer(Modifier.height(T.s2))
                    Text(card.now, color = Ink.secondary, style = TypeScale.caption)
                    Text(card.next, color = Ink.secondary, style = TypeScale.caption)
                    Spacer(Modifier.height(T.s1))
                    // The gaps text is drawn with its own tone, which is decided by the loaded
                    // card rather than here.
                    GapsLine(card.gaps, card.gapsTone)
                    // The waiting line appears only when the ward has one.
                    card.waiting?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
                }
            }
        }
    }
}
