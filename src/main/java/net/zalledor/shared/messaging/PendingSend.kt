/*
 * Pairs an optimistic message with its attachments and reply target, keyed by its client op id.
 */
package net.zalledor.shared.messaging

// A send in flight: the optimistic message together with its queued files.

internal class PendingSend(
    var message: Message,
    val files: MutableList<PendingFile>,
    val replyTo: String?,
    val replyMediaIndex: Int? = null,
) {
    /**
     * Throws if clientOpId is null.
     */
    val key: String get() = message.clientOpId!!
    /**
     * Removed files stay in files and are only filtered here.
     */
    val live: List<PendingFile> get() = files.filter { !it.removed }
}
