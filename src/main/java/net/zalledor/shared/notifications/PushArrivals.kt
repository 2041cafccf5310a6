/*
 * Process-wide push signal shared through one StateFlow counter.
 */
package net.zalledor.shared.notifications

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Broadcasts a tick whenever a push arrives; observers of [tick] can react to each new value.
 */
object PushArrivals {
    val tick = MutableStateFlow(0)      // arrival counter, bumped by arrived()

    fun arrived() {
        // Values always differ, yet StateFlow collectors may skip intermediate ones.
        tick.value = tick.value + 1
    }
}
