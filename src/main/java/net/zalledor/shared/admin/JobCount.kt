package net.zalledor.shared.admin

/** One line of a hospital's job mix: a job name and its count. */
data class JobCount(val name: String, val count: String)
