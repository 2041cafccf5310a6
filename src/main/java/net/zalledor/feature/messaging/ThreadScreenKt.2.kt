/*
 * Declares top-level composable functions that each take exactly the parameters of one
 * thread-screen composable and pass them through unchanged, in the same order, returning that
 * call's result. None holds state or reads, checks or alters an argument, so calling one behaves
 * like calling its target directly. The only coupling is that each parameter list must keep
 * matching its target's.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.PresenceLine
import net.zalledor.shared.messaging.ShiftHeaderView

// Small wrappers that forward their arguments to the messaging thread screen's composables Bubble, BubbleCard,
// Composer, HeartBurst, Presence, RemoteImage, RemotePhoto, ReportSheet, SelectionBar, ShiftHeaderCard and
// ThreadScreen, so that each of them can be recomposed with the same arguments.
@Suppress("FunctionName")
@Composable internal fun `ThreadScreen$lambda$151`(messaging: Messaging, threadId: String, onBack: () -> Unit, onSend: (String) -> Unit, draft: String) = ThreadScreen(messaging, threadId, onBack, onSend, draft)

@Suppress("FunctionName")
@Composable internal fun `ReportSheet$lambda$13`(messaging: Messaging, threadId: String, reason: String, onDismiss: () -> Unit) = ReportSheet(messaging, threadId, reason, onDismiss)

/**
 * Arguments are forwarded by position, so this order must match Bubble's own. Nine callbacks share
 * the type () -> Unit, from onTap through onDismiss, so swapping two of them would still compile
 * but would wire the wrong action.
 */
@Suppress("FunctionName")
@Composable internal fun `Bubble$lambda$6`(messaging: Messaging, view: BubbleView, isMine: Boolean, isEdited: Boolean, design: ChatDesign, onTap: () -> Unit, onLongPress: () -> Unit, onReply: () -> Unit, onReact: () -> Unit, onLink: (String) -> Unit, onCopy: () -> Unit, onOpen: (String) -> Unit, onDelete: () -> Unit, onMedia: (String, String) -> Unit, onRetry: (String) -> Unit, onMenu: () -> Unit, modifier: Modifier, onSelect: () -> Unit, onDismiss: () -> Unit) = Bubble(messaging, view, isMine, isEdited, design, onTap, onLongPress, onReply, onReact, onLink, onCopy, onOpen, onDelete, onMedia, onRetry, onMenu, modifier, onSelect, onDismiss)

/**
 * The order differs from Bubble's: here modifier comes fourth and onMedia comes before onOpen, so
 * this list cannot be copied from the Bubble wrapper.
 */
@Suppress("FunctionName")
@Composable internal fun `BubbleCard$lambda$9`(messaging: Messaging, view: BubbleView, design: ChatDesign, modifier: Modifier, onTap: () -> Unit, onLongPress: () -> Unit, onReply: () -> Unit, onReact: () -> Unit, onLink: (String) -> Unit, onCopy: () -> Unit, onMedia: (String, String) -> Unit, onOpen: (String) -> Unit) = BubbleCard(messaging, view, design, modifier, onTap, onLongPress, onReply, onReact, onLink, onCopy, onMedia, onOpen)

/**
 * limit is a nullable Int and is forwarded as given, including null. onSelect receives a Boolean
 * from Composer.
 */
@Suppress("FunctionName")
@Composable internal fun `Composer$lambda$6`(messaging: Messaging, thread: ChatThread, query: String, onQuery: (String) -> Unit, items: List<MentionItem>, onPick: (MentionItem) -> Unit, view: BubbleView, onClear: () -> Unit, enabled: Boolean, onSend: () -> Unit, onAttach: () -> Unit, onCancel: () -> Unit, showHints: Boolean, onResult: (String, String) -> Unit, targets: CoachTargets, limit: Int?, onSelect: (Boolean) -> Unit) = Composer(messaging, thread, query, onQuery, items, onPick, view, onClear, enabled, onSend, onAttach, onCancel, showHints, onResult, targets, limit, onSelect)

/**
 * Same signature and body as the wrapper above: both call Composer with the same seventeen
 * arguments in the same order.
 */
@Suppress("FunctionName")
@Composable internal fun `Composer$lambda$4`(messaging: Messaging, thread: ChatThread, query: String, onQuery: (String) -> Unit, items: List<MentionItem>, onPick: (MentionItem) -> Unit, view: BubbleView, onClear: () -> Unit, enabled: Boolean, onSend: () -> Unit, onAttach: () -> Unit, onCancel: () -> Unit, showHints: Boolean, onResult: (String, String) -> Unit, targets: CoachTargets, limit: Int?, onSelect: (Boolean) -> Unit) = Composer(messaging, thread, query, onQuery, items, onPick, view, onClear, enabled, onSend, onAttach, onCancel, showHints, onResult, targets, limit, onSelect)

/**
 * The three HeartBurst wrappers differ only in name. A count such as 3 yields the identical call
 * HeartBurst(3) from any of them.
 */
@Suppress("FunctionName")
@Composable internal fun `HeartBurst$lambda$9`(count: Int) = HeartBurst(count)

@Suppress("FunctionName")
@Composable internal fun `HeartBurst$lambda$7`(count: Int) = HeartBurst(count)

@Suppress("FunctionName")
@Composable internal fun `HeartBurst$lambda$0`(count: Int) = HeartBurst(count)

@Suppress("FunctionName")
@Composable internal fun `ShiftHeaderCard$lambda$1`(view: ShiftHeaderView) = ShiftHeaderCard(view)

@Suppress("FunctionName")
@Composable internal fun `Presence$lambda$1`(line: PresenceLine) = Presence(line)

/**
 * The actions list is passed as is, empty or not. Any action that SelectionBar reports goes to
 * onAction.
 */
@Suppress("FunctionName")
@Composable internal fun `SelectionBar$lambda$1`(messaging: Messaging, actions: List<MessageAction>, onAction: (MessageAction) -> Unit) = SelectionBar(messaging, actions, onAction)

/**
 * Despite the suffix in its name, this calls RemotePhoto with url and size, a Dp, unchanged.
 */
@Suppress("FunctionName")
@Composable internal fun `RemotePhoto_TDGSqEk$lambda$1`(messaging: Messaging, url: String, size: Dp) = RemotePhoto(messaging, url, size)

@Suppress("FunctionName")
@Composable internal fun `RemoteImage$lambda$1`(messaging: Messaging, url: String) = RemoteImage(messaging, url)
