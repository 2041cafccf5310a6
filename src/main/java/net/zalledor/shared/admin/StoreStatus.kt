/*
 * Immutable value grouping a platform and name with StatusLine captions and a retry flag.
 */
package net.zalledor.shared.admin

data class StoreStatus(
    val platform: String,
    val name: String,
    val lines: List<StatusLine>,
    val retry: Boolean,
)
