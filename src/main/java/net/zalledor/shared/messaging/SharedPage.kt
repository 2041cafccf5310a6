/*
 * Holds one page of shared items and the cursor for fetching more.
 */
package net.zalledor.shared.messaging

data class SharedPage(
    val items: List<SharedItem>,
    /** Cursor of the next page, if any. */
    val next: String?,
)
