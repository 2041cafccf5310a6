package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRequests

/**
 * Resolves the URL for the card's attached file.
 */
private suspend fun leaveCardFileUrl(requests: HeadRequests, fileKey: String): Pair<String, String> = requests.fileUrl(fileKey)
