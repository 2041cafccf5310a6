package net.zalledor.shared.manager

/** The HR fields the edit sheet changes: English name, employment type and joining day (ISO). */
data class HrFields(val nameEn: String, val type: String?, val joined: String?)
