package net.zalledor.shared.manager

/** The actions a [CellSheet] can offer. */
enum class CellAction { explain, changeShift, replace, swap, makeInCharge, remove, addShift, recordAbsence }
