/*
 * Holds an Answer together with a NurseDraft as one immutable value.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.requests.Answer

data class NurseSaved(
    val answer: Answer,
    val draft: NurseDraft,
)
