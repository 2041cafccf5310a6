/*
 * Decodes the home screen's change-detection payload; absent keys default to false or an empty
 * list.
 */
package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/**
 * ホーム画面用 変更検知の型定義。配信 JSON:
 *   { "changed": true, "changes": [ { "date": ..., "kind": ... }, ... ] }
 */
@Serializable
data class ScheduleChanges(
    val changed: Boolean = false,
    val changes: List<Change> = emptyList(),
) {
    /**
     * Entry fields are nullable strings, so a missing date or kind decodes as null.
     */
    @Serializable
    data class Change(
        val date: String? = null,
        val kind: String? = null,
    )
}
