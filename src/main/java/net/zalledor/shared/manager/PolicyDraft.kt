/*
 * Holds a policy edit: an internal JSON value, display strings, an optional overall error and
 * per-field errors.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonElement

public data class PolicyDraft(
    internal val value: JsonElement?,
    public val number: String,
    public val severity: String,
    public val from: String,
    public val error: String?,
    internal val fieldErrors: Map<String, String>,
)
