/*
 * Pairs two privacy flags for showing online status and showing last seen.
 */
package net.zalledor.shared.profile

data class PrivacyView(val showOnline: Boolean, val showLastSeen: Boolean)
