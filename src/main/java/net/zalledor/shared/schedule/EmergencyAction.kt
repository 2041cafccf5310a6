/*
 * Carries a single blocked value, which may be null.
 */
package net.zalledor.shared.schedule

data class EmergencyAction(
    val blocked: String?
)
