/*
 * Renders the head-of-department rules page from a HeadRoster by loading a view of the ward's
 * rules for the current department, then drawing the locked base rules and the grouped policy
 * rows. Two pieces of screen state drive it. `editing` holds the code of the rule whose editor
 * sheet is open. `reload` is a counter that any save, retry or successful toggle bumps so the view
 * is loaded again. Each policy row runs its own switch flow through toggleRule, which calls
 * WardRules.toggle in a coroutine, shows any returned toast and asks for a reload only when the
 * call reports success.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RuleRow
import net.zalledor.shared.manager.WardRules

/** Basic rules screen: the locked base rules first, then every policy rule group
 *  with its rows. Editing a rule opens its own sheet ([NurseRulesSheet] for codes
 *  with an own sheet, [PolicyEditorSheet] otherwise); saving reloads the view.
 *  Without a department only a "forbidden" empty state is shown. */
@Composable
fun RulesScreen(roster: HeadRoster, s: Strings, onBack: () -> Unit) {
    val rules = roster.rules
    val dept = rules.dept
    // Only changes to this counter matter, not its value; it is passed to rememberLoad together
    // with the department, so bumping it is how a fresh view is requested.
    var reload by remember { mutableIntStateOf(0) }
    // Null means no sheet is open; a rule code such as "require_shift_in_charge" opens the editor
    // for that rule.
    var editing by remember { mutableStateOf<String?>(null) }

    // The delegated `editing` cannot be smart-cast, so it is copied into a local value before the
    // null check.
    val code = editing
    // Sheets are drawn only when a department is known; with a null department any pending
    // `editing` code is ignored.
    if (code != null && dept != null) {
        if (WardRules.ownSheet(code)) {
            // Both sheets get the same pair of callbacks. Closing clears `editing` without
            // reloading, and saving bumps `reload`.
            NurseRulesSheet(roster.nurseRules(code, dept), s, { editing = null }, { reload++ })
        } else {
            PolicyEditorSheet(rules.editor(code, dept), s, { editing = null }, { reload++ })
        }
    }

    NScreen(title = s.get(K.basicRulesTitle), onBack = onBack, backLabel = s.get(K.back)) { pad ->
        if (dept == null) {
            Column(Modifier.padding(pad)) {
                EmptyState(
                    title = s.get(K.forbiddenTitle),
                    body = s.get(K.forbiddenBody),
                    icon = NIcons.lock,
                )
            }
            // This ends the content lambda early, so only the forbidden state is shown and no load
            // is started.
            return@NScreen
        }
        Column(Modifier.padding(pad).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            // The load uses the non-null dept. The same value is handed to every row, so toggles
            // target the department that was loaded.
            val v = rememberLoad(s, reload, dept) { rules.view(dept) }
            when (v) {
                Load.Loading -> LoadingSkeleton(rows = 5, rowHeight = 72)
                is Load.Failed -> Failed(v, s) { reload++ }
                is Load.Ready -> {
                    val view = v.value
                    // The empty state needs both conditions. A view with no groups but an
                    // in-charge severity still shows the locked section.
                    if (view.groups.isEmpty() && view.inChargeSeverity == null) {
                        EmptyState(title = s.get(K.rulesEmptyTitle))
                    } else {
                        Text(s.get(K.basicRulesIntro), color = Ink.quiet, style = TypeScale.body)
                        // readOnly only adds this caption. Whether each row can be edited or
                        // switched still comes from its own RuleRow flags.
                        if (view.readOnly) {
                            Spacer(Modifier.height(T.s2))
                            Text(s.get(K.rulesReadOnly), color = Ink.quiet, style = TypeScale.caption)
                        }

                        SectionHeader(s.get(K.basicRulesLocked))
                        NCard {
                            Locked(s.get(K.nurseOneShiftPerDay))
                            Locked(s.get(K.approvedLeaveRespected))
                            Locked(s.get(K.publishNeedsApproval))
                            // This is the only locked row that can be clicked, and only when
                            // inChargeEditable is set; the click opens the editor for the fixed
                            // code "require_shift_in_charge".
                            Locked(
                                s.get(K.oneInChargePerShift),
                                if (view.inChargeEditable) ({ editing = "require_shift_in_charge" }) else null,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(s.get(K.inChargeMostExperienced), color = Ink.quiet, style = TypeScale.caption)
                                    val severity = view.inChargeSeverity
                                    if (severity != null) {
                                        Spacer(Modifier.width(T.s2))
                                        // A soft in-charge rule gets the warn colour; any other
                                        // severity gets the secondary colour.
                                        StatusChip(severity, if (view.inChargeSoft) Ink.warn else Ink.secondary)
                                    }
                                }
                            }
                        }

                        for (g in view.groups) {
                            SectionHeader(g.title)
                            // Each row sets `editing` to its own code for editing and bumps
                            // `reload` after a successful toggle.
                            for (r in g.rules) Rule(rules, s, dept, r, { editing = r.code }) { reload++ }
                        }
                        Spacer(Modifier.height(T.s6))
                    }
                }
            }
        }
    }
}

/** A locked base rule row. [onClick] makes the row clickable; [extra] is shown
 *  below the text. */
@Composable
private fun Locked(text: String, onClick: (() -> Unit)? = null, extra: @Composable (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = T.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(NIcons.lock, null, Modifier.padding(top = 2.dp).size(16.dp), tint = Ink.quiet)
        Spacer(Modifier.width(T.s3))
        Column {
            Text(text, color = Ink.primary, style = TypeScale.label)
            extra?.invoke()
        }
    }
}

/** One policy rule: name, line, a fixed/variable chip when ON, and an on/off
 *  Switch when the rule can be switched. An editable card opens [onEdit].
 *  OFF→ON toggles right away; ON→OFF asks for confirmation first. */
@Composable
private fun Rule(rules: WardRules, strings: Strings, dept: String, r: RuleRow, onEdit: () -> Unit, onSaved: () -> Unit) {
    // While this is true the Switch is disabled, so a second tap cannot start another toggle
    // before the first returns.
    val busy = remember { mutableStateOf(false) }
    val confirmOff = remember { mutableStateOf(false) }
    // The scope belongs to this row's composition; if the row leaves the screen, a running toggle
    // coroutine is cancelled.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The card is clickable only for editable rows, while the Switch works whenever canSwitch is
    // set, independent of `editable`.
    NCard(Modifier.padding(bottom = T.s2), onClick = if (r.editable) onEdit else null) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(r.name, color = Ink.primary, style = TypeScale.label)
                if (r.line.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(r.line, color = Ink.quiet, style = TypeScale.caption)
                }
                // An enabled rule shows whether it is fixed or variable.
                if (r.on) {
                    Spacer(Modifier.height(T.s2))
                    StatusChip(
                        strings.get(if (r.fixed) K.policyFixed else K.policyVariable),
                        if (r.fixed) Ink.bad else Ink.warn,
                    )
                }
            }
            if (r.canSwitch) {
                Spacer(Modifier.width(T.s3))
                Switch(
                    checked = r.on,
                    onCheckedChange = { next ->
                        if (next) {
                            toggleRule(scope, busy, rules, dept, r, toaster, onSaved, true)
                        } else {
                            // Turning a rule off only opens the dialog; nothing is sent until the
                            // user confirms.
                            confirmOff.value = true
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.semantics { contentDescription = r.name },
                )
            }
        }
    }
    if (confirmOff.value) {
        ConfirmDialog(
            title = rules.offConfirmTitle(r.name),
            body = strings.get(K.ruleOffConfirm),
            confirmLabel = strings.get(K.ruleSwitchOff),
            cancelLabel = strings.get(K.cancel),
            destructive = true,
            onConfirm = { toggleRule(scope, busy, rules, dept, r, toaster, onSaved, false) },
            onDismiss = { confirmOff.value = false },
        )
    }
}

/** Shared switch flow for both directions (ON needs no dialog). */
private fun toggleRule(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rules: WardRules,
    dept: String,
    r: RuleRow,
    toaster: Toaster,
    onSaved: () -> Unit,
    on: Boolean,
) {
    // busy is set before the coroutine is launched, so the Switch is disabled from the next
    // recomposition, even before the request starts.
    busy.value = true
    scope.launch {
        val c = rules.toggle(dept, r.code, on)
        // busy is cleared once toggle returns, whether or not the call succeeded.
        busy.value = false
        // A toast is shown whenever the result carries one, on success or failure.
        c.toast?.let(toaster::show)
        // Only a successful result triggers the reload. After a failure the row keeps its old `on`
        // value.
        if (c.ok) onSaved()
    }
}
