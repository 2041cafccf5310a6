/*
 * One ward-and-role posting; the ward may be null while wardName is always present.
 */
package net.zalledor.shared.manager

public data class Posting(
    public val id: String,
    public val ward: String?,
    public val wardName: String,
    public val roleId: String,
    public val roleName: String,
    public val chargeCapable: Boolean,
)
