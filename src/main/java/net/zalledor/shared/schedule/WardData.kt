/*
 * Pairs a department with its raw schedule JSON and exposes typed views of it, built from the text
 * and flag helpers and Format.parseDay.
 */
package net.zalledor.shared.schedule

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.Format

/**
 * The ward schedule payload. Every slice is read from the raw JSON on each access.
 */
class WardData(val dept: String, internal val raw: JsonObject) {

    val published: Boolean get() = raw.flag("published")

    /**
     * If rows is missing or is not an array, the result is an empty list, and any entries that are
     * not objects are dropped.
     */
    internal val rows: List<JsonObject> get() = (raw["rows"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    internal val shifts: List<JsonObject> get() = (raw["shifts"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    val start: LocalDate? get() = Format.parseDay(raw.text("period_start"))

    val end: LocalDate? get() = Format.parseDay(raw.text("period_end"))
}
