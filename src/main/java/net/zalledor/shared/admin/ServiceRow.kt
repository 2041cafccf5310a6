/*
 * Immutable value with equality and copy, holding a service, its name and state, a Tone, an
 * optional why text and text lines.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

data class ServiceRow(
    val service: String,
    val name: String,
    val state: String,
    val tone: Tone,
    val why: String?,
    val lines: List<String>,
)
