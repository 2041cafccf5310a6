package net.zalledor.feature.manager

import net.zalledor.shared.manager.ExplainView
import net.zalledor.shared.manager.LiveRoster

/** load the explanation for one assignment. */
suspend fun loadExplain(roster: LiveRoster, assignmentId: String): ExplainView? =
	roster.explain(assignmentId)
