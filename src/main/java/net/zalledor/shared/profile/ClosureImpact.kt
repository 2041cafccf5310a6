/*
 * Holds closure effects as optional text and reports whether any of the three is present.
 */
package net.zalledor.shared.profile

/** What closing the account affects; a null field has nothing to report. */
data class ClosureImpact(
    val shifts: String?,
    val requests: String?,
    val soleApprover: String?,
) {
    /**
     * True only when all three are null; a non-null field, even blank, makes it false.
     */
    val isEmpty: Boolean get() = shifts == null && requests == null && soleApprover == null
}
