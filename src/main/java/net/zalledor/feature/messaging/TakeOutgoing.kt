/*
 * Converts picked URIs into outgoing files, dropping any URI whose conversion throws, so the
 * result can be shorter than the input.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.net.Uri
import net.zalledor.shared.messaging.OutgoingFile

fun takeOutgoing(
    uris: List<Uri>,
    context: Context,
    fallback: String,
): List<OutgoingFile> = uris.mapNotNull { runCatching { outgoing(context, it, fallback) }.getOrNull() }
