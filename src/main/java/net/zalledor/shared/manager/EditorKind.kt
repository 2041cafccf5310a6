package net.zalledor.shared.manager

/**
 * Fixed set of editor kinds; each constant's name() returns its lowercase identifier.
 */
enum class EditorKind { number, toggle, options, band, counts, weights, factors, ladder, leadDays }
