/*
 * Wraps endEdit over three string states as a no-argument callback; their order must match
 * endEdit's.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

internal fun endEditAction(editing: MutableState<String?>, stashed: MutableState<String?>, draft: MutableState<String?>) =
    { endEdit(editing, stashed, draft) }
