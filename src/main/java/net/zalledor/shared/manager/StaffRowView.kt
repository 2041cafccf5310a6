package net.zalledor.shared.manager

/** A teammate row in the staff list of a schedule. */
data class StaffRowView(
    val id: String,
    val name: String,
    val detail: String,
    /** Whether this member is a lead. */
    val lead: Boolean,
    val photoUrl: String?,
    /** Whether this member can be messaged. */
    val canMessage: Boolean,
)
