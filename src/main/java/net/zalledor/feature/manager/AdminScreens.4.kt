/*
 * Builds the admin centre tab as a column of blocks that each load on their own: a dashboard
 * overview, the store, hospitals, health, the support, error and pilot links, and recent activity.
 * Each loading block calls rememberLoad with an Ops request and a key made of the shared loadKey
 * plus that block's own attempt counter. A reload changes loadKey for every block, while a retry
 * from BlockFailure raises only one counter. Every block shows Load.Loading as a skeleton,
 * Load.Failed as a retry card and Load.Ready as content. Taps become route strings passed to
 * navigate, with openAlert and openHospital choosing the route.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.OpsAlert
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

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
                // through openAlert, which may do nothing.
                data.alerts.forEach { alert ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.S2),
                        startRule = if (alert.bad) Ink.bad else null,
                        onClick = { openAlert(navigate, alert) },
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
            FigureGrid(data.figures, strings, navigate = null)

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
                        // Each card's click hands its own hospital to openHospital, which picks
                        // the route from its kind.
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
    ) { ops.activity() }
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
 * Maps an alert's target to a route; NONE does nothing, so tapping such an alert card has no
 * effect.
 */
private fun openAlert(
    navigate: (String) -> Unit,
    alert: OpsAlert,
) {
    when (alert.target) {
        net.zalledor.shared.admin.AlertTarget.VERIFICATIONS -> navigate("/admin/verifications")
        net.zalledor.shared.admin.AlertTarget.HEALTH -> navigate("/admin/health")
        net.zalledor.shared.admin.AlertTarget.NONE -> Unit
    }
}

private fun openHospital(
    navigate: (String) -> Unit,
    hospital: HospitalCardView,
) {
    // Only the MANAGER kind opens the manager route, and every other kind opens the admin hospital
    // route. Both branches use id!!, which throws if the id is null.
    if (hospital.kind == net.zalledor.shared.admin.HospitalScope.MANAGER) {
        navigate(Routes.manager(hospital.id!!))
    } else {
        navigate(Routes.AdminHospital(hospital.id!!))
    }
}
