/*
 * Suspends while Messaging.setBlocked marks the person's employee id as blocked; any thrown error
 * reaches the caller.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.InfoPerson
import net.zalledor.shared.messaging.Messaging

// "Block user" on the conversation info screen, by the person's employee id.
internal suspend fun blockInfoPerson(messaging: Messaging, person: InfoPerson) {
    messaging.setBlocked(person.employeeId, true)
}
