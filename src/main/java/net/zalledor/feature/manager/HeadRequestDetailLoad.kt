package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRequestView
import net.zalledor.shared.manager.HeadRequests

/**
 * Loads the detail of one request of the given kind and id for the
 * department.
 */
private suspend fun headRequestDetailLoad(
    requests: HeadRequests,
    kind: String,
    id: String,
    dept: String,
): HeadRequestView = requests.detail(kind, id, dept)
