package net.zalledor.feature.manager

import net.zalledor.shared.manager.Temporary

/** Fetches the file URL for a request. */
internal suspend fun requestFileUrl(
    temporary: Temporary,
    name: String,
): Pair<String?, String?> = temporary.fileUrl(name)
