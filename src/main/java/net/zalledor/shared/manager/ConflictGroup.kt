/*
 * Titled group of ConflictView items sharing one Tint tone; the items list keeps its given order.
 */
package net.zalledor.shared.manager

data class ConflictGroup(val title: String, val tone: Tint, val items: List<ConflictView>)
