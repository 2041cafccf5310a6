package net.zalledor.shared.profile

/**
 * One screenshot queued for a ticket.
 */
class StagedShot(
    val name: String,
    val bytes: ByteArray,
) {
    /** A server-granted file id, else null. */
    var fileId: String? = null
}
