/*
 * Review filter choices: optional text fields, a set of star ratings, and a list-mode flag.
 */
package net.zalledor.shared.admin

data class ReviewFilter(
    val platform: String?,
    val stars: Set<Int>,
    val version: String?,
    val language: String?,
    val period: String?,
    val from: String?,
    val to: String?,
    val listMode: Boolean,
)
