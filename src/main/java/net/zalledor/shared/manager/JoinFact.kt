/*
 * Label and value pair with an ltr Boolean and a flag that defaults to null.
 */
package net.zalledor.shared.manager

data class JoinFact(
    val label: String,
    val value: String,
    val ltr: Boolean,
    val flag: String? = null,
)
