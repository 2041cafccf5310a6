/*
 * Holds a reminder's id and the instant it is due.
 */
package net.zalledor.shared.messaging

import kotlin.time.Instant

data class MessageReminder(val id: String, val remindAt: Instant)
