package net.zalledor.shared.manager

/** One chip of the temporary-entry sheet: the value it stands for and its caption. */
data class TempChoice(val value: String, val label: String)
