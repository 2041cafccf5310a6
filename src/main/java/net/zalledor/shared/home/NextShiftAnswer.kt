/*
 * Decodes an answer holding at most one shift; a missing `shift` field becomes null.
 */
package net.zalledor.shared.home

import kotlinx.serialization.Serializable

@Serializable
data class NextShiftAnswer(val shift: Shift? = null)
