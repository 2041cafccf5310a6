/*
 * Process-wide push state: the link of the notification the person tapped, waiting until a
 * signed-in shell opens it, and the device's push token once a push service reports one.
 */
package net.zalledor.app

import kotlinx.coroutines.flow.MutableStateFlow

object Push {
    /** Set by MainActivity from a tap's "deep_link" extra; the shell opens it and clears it. */
    val pendingLink = MutableStateFlow<String?>(null)

    /** This device's push token; the shell registers it with the session. */
    val token = MutableStateFlow<String?>(null)
}
