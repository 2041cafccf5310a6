/*
 * Immutable pair of label and value strings plus an ltr flag, compared field by field.
 */
package net.zalledor.shared.manager

data class WardNumber(val label: String, val value: String, val ltr: Boolean)
