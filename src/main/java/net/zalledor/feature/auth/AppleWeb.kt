/*
 * Process-wide state shared by the callback activity and the sign-in flow.
 */
package net.zalledor.feature.auth

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the Apple sign-in callback query delivered by [AppleCallbackActivity],
 * so the waiting sign-in flow can pick it up.
 */
object AppleWeb {
    /**
     * Null until a redirect arrives; empty if it had no query.
     */
    val callback = MutableStateFlow<String?>(null)
}
