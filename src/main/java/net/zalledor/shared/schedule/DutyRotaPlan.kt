/*
 * Holds one duty rota as plain strings, string lists and a few string–int pairs, with no checks of
 * its own, so callers must keep related fields such as pages and pageLabels consistent.
 */
package net.zalledor.shared.schedule

/**
 * As a data class it compares by value and offers copy; every field is required, so empty lists
 * must be passed explicitly.
 */
data class DutyRotaPlan(
    val ministry: String,
    val title: String,
    val labels: List<String>,
    val institution: String,
    val department: String,
    val governorate: String,
    val from: String,
    val to: String,
    val left: List<String>,
    val days: List<Triple<String, String, String>>,
    val officialLabel: String,
    val officialTotal: String,
    val workedHrs: String,
    val groups: List<Pair<String, Int>>,
    val leaves: List<String>,
    val rows: List<List<String>>,
    val pages: List<List<Int>>,
    val pageLabels: List<String>,
    val fileName: String
)
