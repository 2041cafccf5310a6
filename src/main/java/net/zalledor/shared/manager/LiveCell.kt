/*
 * Holds one day's board entry for a nurse: a code, an optional assignment id, and separate charge
 * and exception flags.
 */
package net.zalledor.shared.manager

data class LiveCell(
    val code: String,
    /** The cell's assignment id, if any. */
    val assignmentId: String?,
    /** The nurse is in charge on this shift. */
    val inCharge: Boolean,
    /** The nurse is this shift's second-in-charge. */
    val second: Boolean,
    /** The assignment is flagged as an exception. */
    val excepted: Boolean,
)
