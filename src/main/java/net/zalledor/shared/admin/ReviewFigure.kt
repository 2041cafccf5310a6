/*
 * A labelled value with its drill string, all held as text.
 */
package net.zalledor.shared.admin

data class ReviewFigure(val label: String, val value: String, val drill: String)
