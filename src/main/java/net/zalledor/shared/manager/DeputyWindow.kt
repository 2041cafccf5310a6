/*
 * A plain value record holding an id, name, range, running flag and state.
 */
package net.zalledor.shared.manager

data class DeputyWindow(
    val id: String,
    val name: String,
    val range: String,
    val running: Boolean,
    val state: String,
)
