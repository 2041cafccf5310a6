/*
 * Holds the helpers behind the messaging sheets and popups: an accessibility label for design
 * options, setters that put a newly loaded or chosen value into a Compose MutableState, and
 * wrappers that pass their parameters unchanged to the matching sheet, bar, row or popup
 * composable. The setters only assign state.value, and Compose snapshot state tracks reads, so
 * each composable reading that state recomposes after the assignment. The wrappers add no logic,
 * so a change to a target's parameter list must be copied into its wrapper's signature and
 * argument order.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.ChatTranslation
import net.zalledor.shared.messaging.ForwardTarget
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.Reactor
import net.zalledor.shared.messaging.SeenBy


/**
 * Replaces the whole Load value instead of changing it in place, so readers of the reactor list
 * see the new loading or loaded state when they next recompose.
 */
private fun setReactorsState(state: MutableState<Load<List<Reactor>>>, load: Load<List<Reactor>>) { state.value = load }

/**
 * Follows the same whole-value replacement for the list of forward targets.
 */
private fun setForwardTargetsState(
    state: MutableState<Load<List<ForwardTarget>>>,
    load: Load<List<ForwardTarget>>,
) { state.value = load }

/**
 * Changing the current set in place is not a state write, so callers must pass a new Set for
 * readers to recompose.
 */
private fun setForwardSelection(state: MutableState<Set<ForwardTarget>>, selection: Set<ForwardTarget>) { state.value = selection }


/**
 * A Kotlin Result holds either a translation or a failure, so an error goes into the same state as
 * a success and readers must handle both.
 */
private fun setTranslation(state: MutableState<Result<ChatTranslation>>, result: Result<ChatTranslation>) { state.value = result }

/**
 * Follows the same Result pattern as setTranslation, here for seen-by data.
 */
private fun setSeenBy(state: MutableState<Result<SeenBy>>, result: Result<SeenBy>) { state.value = result }

// Re-invoke each composable with the same arguments when its scope recomposes.

@Composable
internal fun `avatarRestart`(messaging: Messaging, displayName: String, userId: String, size: Dp, photoUrl: String) { Avatar(messaging, displayName, userId, size, photoUrl) }

/**
 * The nullable count is passed through as is, so DeleteSheet receives null when the caller has no
 * count.
 */
@Composable
internal fun `deleteSheetRestart`(messaging: Messaging, thread: ChatThread, messageIds: List<String>, canDeleteForAll: Boolean, count: Int?, onConfirm: (DeleteScope) -> Unit, onDismiss: () -> Unit) { DeleteSheet(messaging, thread, messageIds, canDeleteForAll, count, onConfirm, onDismiss) }

@Composable
internal fun `designSheetRestart`(messaging: Messaging, design: ChatDesign, onPick: (ChatDesign) -> Unit) { DesignSheet(messaging, design, onPick) }

@Composable
internal fun `forwardRowRestart`(target: ForwardTarget, selected: Boolean, onClick: () -> Unit) { ForwardRow(target, selected, onClick) }

@Composable
internal fun `forwardSheetRestart`(messaging: Messaging, messageIds: List<String>, onOutcome: (ForwardOutcome) -> Unit, onDismiss: () -> Unit) { ForwardSheet(messaging, messageIds, onOutcome, onDismiss) }

/**
 * Both MessageMenuPopup wrappers pass the same arguments in the same order, so either one makes an
 * identical call.
 */
@Composable
internal fun `messageMenuPopupRestartFirst`(messaging: Messaging, thread: ChatThread, messageId: String, anchor: Rect, canEdit: Boolean, onReact: (String, String?) -> Unit, onAction: (String) -> Unit, onSelect: (String) -> Unit, onDismiss: () -> Unit) { MessageMenuPopup(messaging, thread, messageId, anchor, canEdit, onReact, onAction, onSelect, onDismiss) }

@Composable
internal fun `messageMenuPopupRestartAlternate`(messaging: Messaging, thread: ChatThread, messageId: String, anchor: Rect, canEdit: Boolean, onReact: (String, String?) -> Unit, onAction: (String) -> Unit, onSelect: (String) -> Unit, onDismiss: () -> Unit) { MessageMenuPopup(messaging, thread, messageId, anchor, canEdit, onReact, onAction, onSelect, onDismiss) }

@Composable
internal fun `pinnedBarRestart`(messaging: Messaging, pins: List<Pin>, selectedIndex: Int, onJump: (Pin) -> Unit, onOpenAll: () -> Unit, onUnpin: (Pin) -> Unit) { PinnedBar(messaging, pins, selectedIndex, onJump, onOpenAll, onUnpin) }

@Composable
internal fun `pinnedListSheetRestart`(messaging: Messaging, pins: List<Pin>, onJump: (Pin) -> Unit, onDismiss: () -> Unit) { PinnedListSheet(messaging, pins, onJump, onDismiss) }

@Composable
internal fun `reactionBarRestart`(messaging: Messaging, messageId: String, onToggle: (String) -> Unit) { ReactionBar(messaging, messageId, onToggle) }

@Composable
internal fun `reactionChipsRestart`(chips: List<ReactionChip>, onToggle: (String) -> Unit, onShowAll: () -> Unit) { ReactionChips(chips, onToggle, onShowAll) }

@Composable
internal fun `reactionPickerSheetRestart`(messaging: Messaging, onPick: (String) -> Unit, onDismiss: () -> Unit) { ReactionPickerSheet(messaging, onPick, onDismiss) }

@Composable
internal fun `reactorsSheetRestart`(messaging: Messaging, messageId: String, reaction: String, count: Int, onDismiss: () -> Unit) { ReactorsSheet(messaging, messageId, reaction, count, onDismiss) }

@Composable
internal fun `reminderSheetRestart`(messaging: Messaging, onPick: (Instant) -> Unit, onDismiss: () -> Unit) { ReminderSheet(messaging, onPick, onDismiss) }

@Composable
internal fun `seenBySheetRestart`(messaging: Messaging, thread: ChatThread, messageId: String, onDismiss: () -> Unit) { SeenBySheet(messaging, thread, messageId, onDismiss) }

/**
 * Passes text and language straight through, so TranslateSheet receives exactly what the caller
 * gave.
 */
@Composable
internal fun `translateSheetRestart`(messaging: Messaging, text: String, language: String, onDismiss: () -> Unit) { TranslateSheet(messaging, text, language, onDismiss) }
