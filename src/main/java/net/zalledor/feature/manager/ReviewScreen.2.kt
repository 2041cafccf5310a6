/*
 * Draws one review card for a scheduling conflict and lets the manager override it or accept it as
 * a gap. The work runs through act, a scope extension that keeps a per-card busy flag, runs the
 * request in a coroutine, shows the answer's toast and then reloads. ConflictCard owns two
 * remembered flags. askReason opens the reason dialog, and busy dims the card and disables its
 * button while a request is in flight. A tap on the button only opens the dialog. The request is
 * sent only when the dialog confirms with a reason.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.LocalToast
import net.zalledor.design.NAvatar
import net.zalledor.design.NButton
import net.zalledor.design.NButtonSize
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NStatusPill
import net.zalledor.design.NTooltip
import net.zalledor.design.NTooltipStyle
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ConflictView
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.Tint
import net.zalledor.shared.requests.Answer

// ── Primitives ─────────────────────────────────────────────────

/**
 * Run one review action under the busy guard: show its toast, clear the busy flag,
 * run [after] if it went through, then always reload.
 */
private fun CoroutineScope.act(
    busy: MutableState<Boolean>,
    toaster: Toaster,
    reload: () -> Unit,
    after: (Answer) -> Unit = {},
    block: suspend () -> net.zalledor.shared.requests.Answer,
) {
    // A second call while a request is pending returns here and does nothing, so one card cannot
    // send two overrides. The flag is checked and set synchronously before launch, so it is
    // already up when the coroutine starts.
    if (busy.value) return
    busy.value = true
    launch {
        val a = block()
        // The toast is shown for failed answers as well as successful ones. An answer with a null
        // toast shows nothing.
        a.toast?.let(toaster::show)
        // The flag is cleared before after and reload run, so the card is back to full opacity and
        // its button is enabled by the time the reload starts.
        busy.value = false
        if (a.ok) {
            after(a)
        }
        reload()
    }
}

// ── Conflict card ──────────────────────────────────────────────

@Composable
private fun ConflictCard(
    review: Review,
    s: Strings,
    scheduleId: String,
    c: ConflictView,
    tone: Tint,
    reload: () -> Unit,
) {
    // Both flags are per card and survive recomposition through remember, so dimming one card
    // leaves the other cards untouched.
    val busy = remember { mutableStateOf(false) }
    val askReason = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The accent colour comes from the same tone as the pill and avatar, and here it colours only
    // the marker arrow before topPickName.
    val accent = tint(tone)

    // The card drops to half opacity while busy is true, matching the disabled button below.
    NCard(
        modifier = Modifier.padding(bottom = T.S3).alpha(if (busy.value) 0.5f else 1f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                s[K.profileStaff],
                fontSize = T.FontSize.sm.sp,
                color = Color(T.Ink3),
                modifier = Modifier.weight(1f),
            )
            // The pill shows the two counts as written. For example, acceptCount 2 and maxAccepts
            // 1 render as "2/1".
            NStatusPill(
                text = "${c.acceptCount}/${c.maxAccepts}",
                tint = tone,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = T.S2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NAvatar(
                text = c.acceptedInitial,
                tint = tone,
                size = 28,
                modifier = Modifier.padding(end = T.S2),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    c.acceptedName,
                    fontSize = T.FontSize.sm.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    color = Color(T.Ink),
                )
                Text(
                    c.capability,
                    fontSize = T.FontSize.xs.sp,
                    color = Color(T.Ink3),
                )
            }
        }

        Spacer(Modifier.height(T.S2))
        Text(
            c.shiftName + " · " + c.dateStr,
            fontSize = T.FontSize.sm.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            color = Color(T.Ink),
        )

        // The tooltip is composed only when lastHint is non-null. Otherwise no space is taken.
        c.lastHint?.let { hint ->
            NTooltip(
                text = hint,
                style = NTooltipStyle.Info,
                modifier = Modifier.padding(top = T.S2),
            )
        }

        Spacer(Modifier.height(T.S3))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "▸ ",
                fontSize = T.FontSize.sm.sp,
                color = accent,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
            Text(
                c.topPickName,
                fontSize = T.FontSize.sm.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                color = Color(T.Ink),
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(T.S3))
        // The button never sends anything itself. It only raises askReason, and it is disabled
        // while busy is true.
        NButton(
            label = s[c.overrideKey],
            variant = NButtonVariant.Default,
            size = NButtonSize.Md,
            danger = true,
            enabled = !busy.value,
            onClick = { askReason.value = true },
        )
    }

    if (askReason.value) {
        // The single gap flag chooses all three dialog strings. When gap is true, the title and
        // confirm label both read acceptAsGap and the hint reads acceptGapReason. When gap is
        // false, the override strings are used. The same flag is also sent with the request.
        val title = if (c.gap) s[K.acceptAsGap] else s[K.overrideAction]
        val hint = if (c.gap) s[K.acceptGapReason] else s[K.overrideReason]
        val confirm = if (c.gap) s[K.acceptAsGap] else s[K.overrideConfirm]
        ReasonDialog(
            s = s,
            title = title,
            hint = hint,
            confirmLabel = confirm,
            body = c.askBody,
            danger = true,
            onDismiss = { askReason.value = false },
            onConfirm = { reason ->
                askReason.value = false
                scope.act(busy, toaster, reload) {
                    // The request sends the reason typed in the dialog together with gap and
                    // review.ctx.canDecide. No after callback is given, so a success only shows
                    // its toast and reloads.
                    DaoRequests.override(
                        scheduleId,
                        c.dayIso,
                        c.shiftName,
                        c.userId,
                        reason,
                        c.gap,
                        review.ctx.canDecide,
                        c.shiftId,
                    )
                }
            },
        )
    }
}
