package net.zalledor.shared.messaging

/** Once-message affordance copy: a chip plus a status line — either what the tap does
 *  or the opened/consumed detail. */
data class ViewOnceView(val label: String, val status: String, val opened: Boolean, val canOpen: Boolean)
