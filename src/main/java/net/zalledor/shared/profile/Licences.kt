/*
 * Turns a JSON array of licence notices into Licensed values for one platform, keeping only
 * objects whose "platforms" array holds that exact string, and builds a version string; a top
 * level that is not an array, or an element that is not an object, throws.
 */
package net.zalledor.shared.profile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Parses packaged licence notices and formats the app's version line. */
object Licences {

    /** The notices listing this [platform], parsed from a JSON array. */
    fun parse(json: String, platform: String): List<Licensed> =
        (Json.parseToJsonElement(json) as JsonArray)
            .map { it as JsonObject }
            .filter { obj ->
                obj["platforms"]
                    ?.jsonArray
                    ?.any { it.jsonPrimitive.content == platform } == true
            }
            .map {
                // Absent fields become empty strings through str rather than failing.
                Licensed(
                    name = it.str("name"),
                    notice = it.str("notice"),
                    licence = it.str("licence"),
                )
            }

    /** "0.1.0+9" from a version and its build. Null when the version is missing or empty. */
    fun versionLine(version: String?, build: String?): String? {
        // A null or empty version returns null whatever the build is.
        val v = version?.takeIf { it.isNotEmpty() } ?: return null
        // An empty build counts as absent, so "0.1.0" with "" gives "0.1.0".
        val b = build?.takeIf { it.isNotEmpty() }
        return if (b != null) "$v+$b" else v
    }

    /**
     * A missing key yields ""; a value that is an array or object throws.
     */
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content ?: ""
}
