/*
 * Immutable display data for one home row; route is null unless given.
 */
package net.zalledor.shared.home

data class HomeRow(
    val key: String,
    val icon: RowIcon,
    val title: String,
    val sub: String,
    val needsYou: Boolean,
    val clock: String?,
    val route: String? = null,
)
