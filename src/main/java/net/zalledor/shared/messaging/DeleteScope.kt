/*
 * Chooses how far a delete reaches: the caller alone, or everyone.
 */
package net.zalledor.shared.messaging

enum class DeleteScope {
    /** Delete for me only. */
    Me,

    /** Delete for all. */
    Everyone
}
