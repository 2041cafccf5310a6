package net.zalledor.shared.requests

/** Filters of the request inbox. */
enum class InboxFilter { Progress, Approved, Rejected }
