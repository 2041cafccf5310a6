/*
 * Builds a no-argument callback that runs attach with the given messaging, settings, file list,
 * toaster and attaching flag. The lambda captures the state holders, not their values, so attach
 * reads them as they are when the callback runs.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.OutgoingFile

internal fun attachAction(
    messaging: Messaging,
    settings: MutableState<MessagingSettings?>,
    files: MutableState<List<OutgoingFile>>,
    toast: Toaster,
    attaching: MutableState<Boolean>,
) = { attach(messaging, settings, files, toast, attaching) }
