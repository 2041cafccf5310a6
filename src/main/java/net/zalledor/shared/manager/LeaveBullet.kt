/*
 * One leave summary line: id, title, range text, approval flag and chip text.
 */
package net.zalledor.shared.manager

data class LeaveBullet(val id: String, val title: String, val range: String, val approved: Boolean, val chip: String)
