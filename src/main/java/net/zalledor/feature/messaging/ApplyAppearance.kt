/*
 * The steps run in a fixed order: the save completes, its message is toasted, then the counter
 * advances. An exception from setAppearance skips both later steps.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.Messaging

@Suppress("LongParameterList")
/**
 * Saves the conversation's appearance, shows the returned message and bumps
 * the generation counter.
 */
suspend fun applyAppearance(
  toaster: Toaster,
  messaging: Messaging,
  conversationId: String,
  design: ChatDesign,
  generation: MutableIntState,
) {
  val message =
    messaging.setAppearance(conversationId, design)
  toaster.show(message)
  generation.intValue = generation.intValue + 1
}
