/*
 * Carries a prompts on flag, a state string and three JoinFact lists.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.manager.JoinFact

data class PromptsView(
    val on: Boolean,
    val state: String,
    val windows: List<JoinFact>,
    val stores: List<JoinFact>,
    val moments: List<JoinFact>,
)
