package net.zalledor.shared.admin

/** One canned reply template. */
data class ReplyTemplate(val id: String, val title: String, val text: String)
