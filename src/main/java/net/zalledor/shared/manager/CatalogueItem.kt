package net.zalledor.shared.manager

/** A certification or skill of the competency catalogue. */
data class CatalogueItem(val id: String, val name: String)
