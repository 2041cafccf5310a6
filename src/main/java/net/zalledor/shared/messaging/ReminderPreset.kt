package net.zalledor.shared.messaging

import kotlin.time.Instant

/**
 * One quick-pick reminder option: its [label], the instant [at] it points to, and [clock],
 * that instant's wall-clock time as display text.
 */
data class ReminderPreset(val label: String, val at: Instant, val clock: String)
