/*
 * Bundles created and resolved string lists, seven flags and a reason label into one value
 * compared field by field.
 */
package net.zalledor.shared.manager

data class EditVerdict(
    val creates: List<String>,
    val resolves: List<String>,
    val noChange: Boolean,
    val notifies: Boolean,
    val returnsToDraft: Boolean,
    val blocked: Boolean,
    val overriding: Boolean,
    val reasonLabel: String,
    val reasonRequired: Boolean
)
