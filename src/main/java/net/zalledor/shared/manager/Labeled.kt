/*
 * Pairs a code with its display label.
 */
package net.zalledor.shared.manager

data class Labeled(val code: String, val label: String)
