package net.zalledor.shared.admin

/** A page of the admin activity log. */
public data class ActivityPage(val rows: List<ActivityRowView>, val hasNext: Boolean)
