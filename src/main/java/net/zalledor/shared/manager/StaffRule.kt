package net.zalledor.shared.manager

/** A rule pill on a shift; [fixed] marks a fixed rule. */
data class StaffRule(val text: String, val fixed: Boolean)
