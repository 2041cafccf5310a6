/*
 * Groups a code, header and title with an optional offer and a list of need strings.
 */
package net.zalledor.shared.manager

data class ShortView(
    val code: String,
    val header: String,
    val title: String,
    val offer: String?,
    val needs: List<String>,
)
