/*
 * Renders the body of a sheet that forwards chat attachments to the recipients the user picks,
 * then sends them. All state lives in MutableState holders passed in by the caller. targetsFetch
 * chooses which list branch is shown, and retryForward is incremented by the failure view's retry
 * action. forwardTargets holds the selection, which the rows toggle and the send button reads.
 * sendingForward is set while a send is in flight. Pressing send launches runForwardTo in the
 * supplied scope, and its outcome callback clears the flag and shows a toast.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ForwardTarget
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.forwardSendLabel

// This part of the file holds the content of the forward-message sheet: the heading, the scrollable
// recipient list, the empty and loading states, and the send button, plus the helpers that toggle a
// recipient and start sending.

@Composable
private fun ColumnScope.ForwardSheetContent(
    messaging: Messaging,
    scope: CoroutineScope,
    attachments: List<ChatAttachment>,
    transmitChat: (ForwardTarget) -> Boolean,
    toaster: Toaster,
    targetsFetch: MutableState<Load<List<ForwardTarget>>>,
    retryForward: MutableState<Int>,
    forwardTargets: MutableState<Set<ForwardTarget>>,
    sendingForward: MutableState<Boolean>,
    referenceKey: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = T.s5).padding(bottom = T.s6),
    ) {
        Text(messaging.line(K.chatForwardTo), style = TypeScale.heading, color = Ink.primary)
        // weight(1f, fill = false) caps the list at the space left after the heading, hint and
        // button, yet lets it shrink to its content, so a long list scrolls instead of pushing the
        // button off the sheet.
        Column(
            modifier = Modifier.weight(weight = 1f, fill = false).verticalScroll(rememberScrollState())
                .padding(vertical = T.s3),
        ) {
            // The retry lambda is remembered so the Failed view gets the same instance on every
            // recomposition.
            when (val ftLoad = targetsFetch.value) {
                Load.Loading -> LoadingSkeleton(4, 56)
                is Load.Failed ->
                    Failed(ftLoad, messaging, remember { { retryForward.value += 1 } })

                is Load.Ready -> {
                    if (ftLoad.value.isEmpty()) {
                        EmptyState(messaging.line(K.messagesNoColleagues))
                    } else {
                        // partition keeps the original order inside each group; for example [A
                        // colleague, B, C colleague] gives colleagues [A, C] and others [B], and
                        // others are listed first.
                        val (colleagues, others) = ftLoad.value.partition { it.colleague }
                        // Each section heading is drawn only when its group has entries, so a list
                        // of only colleagues shows no chats heading.
                        if (others.isNotEmpty()) {
                            Text(
                                messaging.line(K.chatForwardChats),
                                style = TypeScale.caption,
                                color = Ink.quiet,
                                modifier = Modifier.padding(vertical = T.s2),
                            )
                        }
                        // Selection is a set membership test, so which rows look selected depends
                        // on ForwardTarget equality.
                        others.forEach { target ->
                            val selected = target in forwardTargets.value
                            // The toggle lambda is remembered per target, so a row keeps the same
                            // click handler until its target changes.
                            ForwardRow(
                                target,
                                selected,
                                remember(target) { { toggleForwardTarget(target, forwardTargets) } },
                            )
                        }
                        if (colleagues.isNotEmpty()) {
                            Text(
                                messaging.line(K.chatForwardColleagues),
                                style = TypeScale.caption,
                                color = Ink.quiet,
                                modifier = Modifier.padding(vertical = T.s2),
                            )
                        }
                        colleagues.forEach { target ->
                            val selected = target in forwardTargets.value
                            ForwardRow(
                                target,
                                selected,
                                remember(target) { { toggleForwardTarget(target, forwardTargets) } },
                            )
                        }
                    }
                }
            }
        }
        // The hint shows only while nothing is selected; in that state the button is also disabled
        // by its last argument.
        if (forwardTargets.value.isEmpty()) {
            Text(
                messaging.line(K.chatForwardPick),
                style = TypeScale.caption,
                color = Ink.quiet,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = T.s2),
            )
        }
        // The label is built from the selection size, so it updates with every toggle.
        val forwardLabel =
            messaging.forwardSendLabel(forwardTargets.value.size)
        // The click lambda reads forwardTargets and sendingForward through their holders, so it
        // sees the current selection and does not need those holders as remember keys.
        PrimaryButton(
            forwardLabel,
            sendingForward.value,
            remember(scope, messaging, attachments, transmitChat, toaster, referenceKey) {
                {
                    startForwardSend(
                        scope = scope,
                        sending = sendingForward,
                        messaging = messaging,
                        attachments = attachments,
                        sourceReferenceKey = referenceKey,
                        targets = forwardTargets,
                        transmitChat = transmitChat,
                        toaster = toaster,
                    )
                }
            },
            Modifier.fillMaxWidth(),
            forwardTargets.value.isNotEmpty(),
        )
    }
}

/**
 * Assigning a new set, rather than changing the old one, is what makes Compose see the change;
 * toggling A on {A} gives {}, and toggling B on {A} gives {A, B}.
 */
private fun toggleForwardTarget(target: ForwardTarget, targets: MutableState<Set<ForwardTarget>>) {
    targets.value = if (target in targets.value) targets.value - target else targets.value + target
}

private fun startForwardSend(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    messaging: Messaging,
    attachments: List<ChatAttachment>,
    sourceReferenceKey: String,
    targets: MutableState<Set<ForwardTarget>>,
    transmitChat: (ForwardTarget) -> Boolean,
    toaster: Toaster,
) {
    // The flag is set before launching, so the button shows the sending state at once rather than
    // when the coroutine starts.
    sending.value = true
    scope.launch {
        // targets.value is read inside the coroutine, so the selection captured is the one current
        // when the coroutine runs.
        runForwardTo(
            messaging = messaging,
            attachments = attachments,
            sourceReferenceKey = sourceReferenceKey,
            transmitChat = transmitChat,
            targets = targets.value,
            onResult =
                ForwardOutcome(
                    failedCount = { failed ->
                        sending.value = false
                        if (failed == 0) {
                            // The selection is cleared only when no target failed; on any failure
                            // it is kept, so the same recipients can be sent again.
                            targets.value = emptySet()
                            toaster.show(
                                messaging.line(K.chatForwardDone),
                            )
                        } else {
                            // The failure toast is worded from the number of failed targets.
                            toaster.show(
                                messaging.forwardFailedLine(failed),
                            )
                        }
                    },
                ),
        )
    }
}
