/*
 * Asks for the direct conversation by the person's employee id and branches on the result. A
 * conversation id navigates to its messages route, and otherwise any error text is toasted.
 */
package net.zalledor.feature.messaging

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.InfoPerson
import net.zalledor.shared.messaging.Messaging

@Suppress("LongParameterList")
/**
 * Opens the direct conversation with the given participant. Success navigates;
 * otherwise the returned error, if any, is shown.
 */
suspend fun openDirectConversation(
  messaging: Messaging,
  person: InfoPerson,
  open: (String) -> Unit,
  toaster: Toaster,
) {
  val result = messaging.openDirect(person.employeeId)
  val conversationId = result.conversationId
  if (conversationId != null) {
    open("/messages/$conversationId")
  } else {
    // A result with no id and no error does nothing visible.
    result.error?.let { toaster.show(it) }
  }
}
