/*
 * Renders the translate sheet body from one state holder: a null value means the translation is
 * still pending, while a Result switches the body to the translated text or to a failure view. The
 * caller owns and writes that state; this composable only reads it, so the skeleton stays until
 * the caller stores a Result. Copying goes through the given clipboard manager and is confirmed
 * with a toast. The close button at the bottom calls onDone in every state.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatTranslation
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.translateFailure

// Content of the translate sheet: loading state, failure, or the translated text with a copy action.
@Composable
internal fun ColumnScope.TranslateSheetContent(
    messaging: Messaging,
    manager: ClipboardManager,
    toaster: Toaster,
    onDone: () -> Unit,
    state: MutableState<Result<ChatTranslation>?>,
) {
    // Reading state.value during composition subscribes this composable to the state, so a later
    // assignment of a Result triggers recomposition.
    val result = state.value

    // Vertical scrolling keeps a long translation readable, and the close button at the end of the
    // column stays reachable by scrolling.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8),
    ) {
        Text(messaging.line(K.chatTranslateTitle), style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.size(T.s3))
        // Binding result to r lets the compiler smart-cast it to non-null in the else branch.
        when (val r = result) {
            null -> {
                LoadingSkeleton(3, 28)
                Text(
                    messaging.line(K.chatTranslating),
                    style = TypeScale.caption,
                    color = Ink.quiet,
                )
            }
            else -> r.fold(
                onSuccess = { translation ->
                    Text(translation.direction, style = TypeScale.caption, color = Ink.quiet)
                    Spacer(Modifier.size(T.s2))
                    CompositionLocalProvider(
                        LocalLayoutDirection provides
                            if (translation.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
                    ) {
                        // Only this Text sees the overridden layout direction, while the caption
                        // and copy button keep the sheet's direction. Because of fillMaxWidth, the
                        // text's start edge follows that direction, so when rtl is true it lines
                        // up on the right.
                        Text(
                            translation.text,
                            style = TypeScale.body,
                            color = Ink.primary,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    TextButton(
                        onClick = {
                            manager.setText(AnnotatedString(translation.text))
                            toaster.show(messaging.line(K.chatTextCopied))
                        },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        // The content description is null because the label text next to the icon
                        // already names the action.
                        Icon(NIcons.copy, null, modifier = Modifier.size(18.dp))
                        // The leading space puts a gap between the icon and the label without a
                        // Spacer.
                        Text(" " + messaging.line(K.chatCopy))
                    }
                },
                onFailure = { failure ->
                    if (failure is Failure.Forbidden || failure is Failure.NotFound) {
                        // Forbidden and NotFound go to the shared Failed view, built from
                        // failureText and failureReference, and the boolean passed is true only
                        // for Forbidden.
                        Failed(
                            Load.Failed(
                                failureText(failure, messaging.s),
                                failure is Failure.Forbidden,
                                failureReference(failure, messaging.s),
                            ),
                            messaging,
                            onRetry = {},
                        )
                    } else {
                        // Every other throwable, including ones that are not Failure types, shows
                        // an inline warning row with the message from translateFailure.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(NIcons.info, null, modifier = Modifier.size(20.dp), tint = Ink.warn)
                            Spacer(Modifier.width(T.s3))
                            Text(messaging.translateFailure(failure), style = TypeScale.body, color = Ink.secondary)
                        }
                    }
                },
            )
        }
        // This button sits outside the when, so the sheet can be closed while loading, after
        // success and after failure alike.
        TextButton(onClick = onDone, modifier = Modifier.align(Alignment.End)) { Text(messaging.line(K.close)) }
    }
}
