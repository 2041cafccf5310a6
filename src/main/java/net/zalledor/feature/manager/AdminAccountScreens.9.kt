/*
 * Draws the scrollable body of an admin account sheet: a header of avatar, name and status, then a
 * section chosen by the load state, which is a skeleton, a failure with retry, or the account's
 * actions, facts and history. The header reads the nullable view and falls back to the passed name
 * and closed flag, while the body reads only the loaded value. The caller owns three state
 * holders. The retry counter is bumped on retry, the action key is written when an action row is
 * tapped, and actionsOnly is read to disable every action row.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PersonAvatar
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountView
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Stateless apart from the hoisted holders; it never reads retry or action, it only writes them,
 * so reacting to those writes is left to the caller.
 */
@Composable
private fun AccountSheetContent(
    view: AccountView?,
    fallbackName: String,
    closedFallback: Boolean,
    load: Load<AccountView>,
    strings: Strings,
    retry: MutableIntState,
    actionsOnly: MutableState<Boolean>,
    action: MutableState<String?>,
) {
    // Scroll is applied before the padding, so the padding sits inside the scrolled content and
    // the bottom gap appears only after the last history entry.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s6),
    ) {
        // With no view yet, the header still renders from fallbackName and closedFallback; for
        // example, view null and closedFallback true gives the heading in the secondary tone.
        val name = view?.name ?: fallbackName
        val closed = view?.closed ?: closedFallback
        // Avatar from the editable details' gender, when the view is loaded.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PersonAvatar(view?.edit?.gender)
        }
        Spacer(Modifier.height(T.s4))
        // Closed accounts show the name in the secondary tone; open ones LTR-isolated.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (closed) {
                Text(
                    name,
                    style = TypeScale.heading,
                    color = Ink.secondary,
                )
            } else {
                LtrText(name, style = TypeScale.heading, color = Ink.primary)
            }
        }
        // Status chip only once the account view is known.
        if (view != null) {
            Spacer(Modifier.height(T.s2))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                StatusChip(view.state, view.tone.toneColor())
            }
        }
        Spacer(Modifier.height(T.s5))
        // The body switches on load alone, so the header and body can come from different sources:
        // the header may show a view while the body is still Loading.
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 44)
            is Load.Failed ->
                Failed(load, strings) {
                    // Retry by bumping the counter.
                    retry.intValue = retry.intValue + 1
                }
            is Load.Ready -> {
                val v = load.value
                // Closed accounts skip the whole actions block, title included; the facts and
                // history below are drawn either way.
                if (!v.closed) {
                    // Account actions; an act that carries a reason (why) is shown
                    // greyed out with that reason and cannot be tapped.
                    run {
                        Text(
                            strings.get(K.adminActionsTitle),
                            style = TypeScale.eyebrow,
                            color = Ink.quiet,
                        )
                        Spacer(Modifier.height(T.s2))
                        v.acts.forEach { act ->
                            val available = act.why == null && !actionsOnly.value
                            // Branch order matters: unavailable wins over destructive, so a
                            // destructive act that cannot be tapped is drawn quiet, not bad.
                            val tint =
                                when {
                                    !available -> Ink.quiet
                                    act.destructive -> Ink.bad
                                    else -> Ink.primary
                                }
                            // The row is read out as the label, followed by the reason if any.
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = T.s2)
                                        .clip(RoundedCornerShape(T.rSm))
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                        .let { if (available) it.clickable { action.value = act.key } else it }
                                        .semantics {
                                            // For example, label "Move" with why "Locked" is
                                            // announced as "Move. Locked"; with no why, just
                                            // "Move".
                                            contentDescription =
                                                act.why?.let { "${act.label}. $it" } ?: act.label
                                        }
                                        .padding(horizontal = T.s4, vertical = T.s3),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Icons are picked by key, and any key not listed falls through to
                                // the close icon; the icon passes null as its description because
                                // the row's semantics already carry the text.
                                Icon(
                                    when (act.key) {
                                        "edit" -> NIcons.Edit
                                        "unverify" -> NIcons.History
                                        "move" -> NIcons.Building
                                        "role" -> NIcons.Person
                                        else -> NIcons.Close
                                    },
                                    null,
                                    Modifier.size(20.dp),
                                    tint,
                                )
                                Spacer(Modifier.width(T.s3))
                                // Weight lets the text column take the space left after the icon,
                                // so long labels and reasons stay within the row.
                                Column(Modifier.weight(1f)) {
                                    Text(act.label, style = TypeScale.label, color = tint)
                                    act.why?.let {
                                        Text(it, style = TypeScale.caption, color = Ink.quiet)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(T.s5))
                    }
                }
                // Facts render in the order the loaded value lists them, one block each.
                v.facts.forEach { FactBlock(it) }
                Spacer(Modifier.height(T.s2))
                Text(strings.get(K.adminHistory), style = TypeScale.eyebrow, color = Ink.quiet)
                Spacer(Modifier.height(T.s2))
                // An empty history shows the empty-state line, and the loop below then draws
                // nothing; the two never both show.
                if (v.history.isEmpty()) {
                    Text(strings.get(K.adminHistoryEmpty), style = TypeScale.body, color = Ink.primary)
                }
                v.history.forEach { row ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = T.s2)
                            .clip(RoundedCornerShape(T.r))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(T.s4),
                    ) {
                        StatusChip(row.state, row.tone.toneColor())
                        Spacer(Modifier.height(T.s1))
                        Text(row.place, style = TypeScale.caption, color = Ink.secondary)
                        // The timestamp line is optional and, when present, is drawn left-to-right
                        // like the open-account name.
                        row.at?.let { LtrText(it, style = TypeScale.caption, color = Ink.quiet) }
                        // Optional reason line under the entry.
                        row.reason?.let {
                            Spacer(Modifier.height(T.s1))
                            Text(it, style = TypeScale.caption, color = Ink.primary)
                        }
                    }
                }
            }
        }
    }
}
