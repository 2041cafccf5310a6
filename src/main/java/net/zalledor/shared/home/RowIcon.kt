package net.zalledor.shared.home

/** Icon identifiers for home rows. */
enum class RowIcon { Swap, Coverage, Leave, Requests, Roster }
