/*
 * Lenient readers over kotlinx-serialization JSON objects, plus formatters that turn server values
 * into display text. Each reader returns null, false or an empty list when a key is missing or has
 * the wrong JSON type, so callers never see an exception. The readers build on one another: i on
 * d, and name and said on t. The label helpers localize known codes through Strings and otherwise
 * fall back to the raw value, and listRows accepts both a bare array and a data envelope.
 */
package net.zalledor.shared.manager

import kotlin.math.round

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * A JSON null gives null; numbers and booleans come back as their literal text.
 */
val t: JsonObject.(String) -> String? = { k -> (get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull }
/**
 * doubleOrNull parses the primitive's content, so a quoted number such as "3.5" also reads as 3.5.
 */
val d: JsonObject.(String) -> Double? = { k -> (get(k) as? JsonPrimitive)?.doubleOrNull }
/**
 * The value is rounded with ties to even, not truncated: 2.6 gives 3, 2.5 gives 2 and 3.5 gives 4.
 */
val i: JsonObject.(String) -> Int? = { k -> d(k)?.let { round(it).toInt() } }
/**
 * A missing key or a value that is not a boolean counts as false.
 */
val on: JsonObject.(String) -> Boolean = { k -> (get(k) as? JsonPrimitive)?.booleanOrNull == true }
val o: JsonObject.(String) -> JsonObject? = { k -> get(k) as? JsonObject }
/**
 * Elements that are not objects are dropped silently, and a missing key or a non-array value gives
 * an empty list.
 */
val rows: JsonObject.(String) -> List<JsonObject> = { k -> (get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList() }

/** Localized name built from `<field>_en`, `<field>_ar` and the bare field. */
fun JsonObject.name(field: String = "name"): String? =
    Format.localizedName(t("${field}_en"), t("${field}_ar"), t(field))
@JvmName("nameOf") fun name(o: JsonObject, field: String = "name"): String? = o.name(field)

/** Read `<field>_en` / `<field>_ar` per the device locale; empty text counts as missing. */
fun JsonObject.said(s: Strings, field: String = "message"): String? {
    // Any locale other than Arabic reads the English key.
    val lang = if (s.isArabic) "ar" else "en"
    // Unlike name, there is no fallback to the other language or to the bare field.
    return t("${field}_$lang")?.ifEmpty { null }
}
@JvmName("saidOf") fun said(o: JsonObject, s: Strings, field: String): String? = o.said(s, field)

/** Shift label: fixed codes localize, otherwise the given name, then the raw code. */
fun shiftLabel(s: Strings, code: String?, name: String? = null): String = when (code) {
    "E" -> s.get(K.codeE)
    "M" -> s.get(K.codeM)
    "N" -> s.get(K.codeN)
    "O" -> s.get(K.codeO)
    "NO" -> s.get(K.codeNO)
    "AL" -> s.get(K.codeAL)
    "CE" -> s.get(K.codeCE)
    "EL" -> s.get(K.codeEL)
    "ML" -> s.get(K.codeML)
    "SL" -> s.get(K.codeSL)
    "TL" -> s.get(K.codeTL)
    "COV" -> s.get(K.codeCOV)
    "COMP" -> s.get(K.codeCOMP)
    else -> null
} ?: name ?: code ?: ""

/** Leading "HH:MM" of a server clock string ("HH:MM[:SS]…"). */
val clock: String?.() -> String = { orEmpty().take(5) }

/** Number without a trailing ".0"; otherwise rounded to one decimal. */
fun figure(v: Double?): String {
    // A null value is formatted as 0, giving "0".
    val d = v ?: 0.0
    // The value is rounded at tenths first, so 7.24 gives round(72.4) / 10 = 7.2. Whole results go
    // through Long, so 7.0 gives "7".
    val r = round(d * 10) / 10
    return if (r == round(r)) r.toLong().toString()
    else r.toString()
}

/** Number rounded to [digits] decimals, padded with trailing zeros. */
fun fixed(v: Double, digits: Int): String {
    // With zero digits the result is an integer string with no decimal point.
    if (digits == 0) return round(v).toLong().toString()
    var scale = 1.0
    // The scale is 10^digits, so digits 2 gives 100.
    repeat(digits) { scale *= 10.0 }
    // With v = 1.5 and digits = 2, round(150.0) / 100 is 1.5, which prints as "1.5" before
    // padding.
    val s = (round(v * scale) / scale).toString()
    val dot = s.indexOf('.')
    // For "1.5", the dot is at index 1 and one decimal is present, so one zero is added, giving
    // "1.50".
    return if (dot < 0) s + "." + "0".repeat(digits)
    else s + "0".repeat((digits - (s.length - dot - 1)).coerceAtLeast(0))
}

/** Localized schedule state label; unknown states show the raw value. */
fun scheduleStateLabel(s: Strings, state: String?): String = when (state) {
    "DRAFT" -> s.get(K.stDraft)
    "UNDER_REVIEW" -> s.get(K.stUnderReview)
    "APPROVED" -> s.get(K.stApproved)
    "PUBLISHED" -> s.get(K.stPublished)
    "PLANNING" -> s.get(K.stPlanning)
    "CANCELLED" -> s.get(K.stCancelled)
    "SUPERSEDED" -> s.get(K.stSuperseded)
    "CLOSED" -> s.get(K.stClosed)
    "ARCHIVED" -> s.get(K.stArchived)
    else -> state ?: ""
}

/** A free-text reason is valid once it has at least 10 characters after trimming. */
fun reasonValid(text: String): Boolean = text.trim().length >= 10

/**
 * A null or non-array receiver gives an empty list, and elements that are not objects are dropped.
 */
val objects: JsonElement?.() -> List<JsonObject> = {
    (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList() }

/** A list endpoint's rows — either a bare array or a `{data, ...}` envelope. */
val listRows: JsonElement?.() -> List<JsonObject> = {
    if (this is JsonObject && "data" in this) this["data"].objects() else objects() }
