package net.zalledor.feature.profile

import net.zalledor.shared.messaging.Messaging

/**
 * The address of one private file, fetched when it is needed.
 */
internal suspend fun ticketFileUrl(files: Messaging, file: String): String? =
    files.fileUrl(file)
