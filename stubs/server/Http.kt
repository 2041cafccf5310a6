/*
 * The server stand-in's HTTP plumbing: a tiny router (method + path pattern with `{param}`
 * segments), the Call a handler reads (path parameters, query, JSON body or the parts of a
 * multipart upload, headers, the language), the Reply it returns (JSON, or bytes as they are),
 * and the helpers every area file uses: the `{"data": …}` envelope that ApiClient unwraps, the
 * paged answer it keeps whole, the error body that failureOf reads (`fail`), and small JSON
 * builders and readers. A handler that throws Fail answers with that error; any other throw
 * answers 500.
 */
package net.zalledor.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** One request as a handler sees it. */
class Call(
    val db: Db,
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val headers: Map<String, String>,
    /** The request body as sent (a multipart upload is read through [parts]). */
    val raw: ByteArray = ByteArray(0),
) {
    /** The answer language from Accept-Language: "ar" unless another is asked for. */
    val lang: String = headers["accept-language"]?.substringBefore(',')?.substringBefore('-')?.trim()?.lowercase()
        ?.ifEmpty { null } ?: "ar"

    /** A path parameter the route pattern names. */
    fun param(name: String): String = params.getValue(name)

    /** A body field that must be a non-blank string, else 422 with the field named. */
    fun required(field: String): String =
        body.str(field)?.trim()?.ifEmpty { null } ?: fail(422, "VALIDATION_FAILED", "$field is required.", mapOf(field to "required"))

    /** The text in the caller's language: Arabic for "ar", English otherwise. */
    fun say(en: String, ar: String): String = if (lang == "ar") ar else en
}

/**
 * What a handler answers: a status, a JSON body (none for 204) and extra headers; or, with
 * [bytes], those bytes as they are (the handler names their Content-Type in [headers]).
 */
class Reply(val status: Int, val body: JsonElement?, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

/** A refusal that becomes the error body `{"error":{code,message,request_id,field_errors,details}}`. */
class Fail(
    val status: Int,
    val code: String,
    override val message: String,
    val fieldErrors: Map<String, String> = emptyMap(),
    val details: JsonObject = JsonObject(emptyMap()),
    val headers: Map<String, String> = emptyMap(),
) : RuntimeException(message)

fun fail(
    status: Int,
    code: String,
    message: String,
    fieldErrors: Map<String, String> = emptyMap(),
    details: JsonObject = JsonObject(emptyMap()),
    headers: Map<String, String> = emptyMap(),
): Nothing = throw Fail(status, code, message, fieldErrors, details, headers)

/** The envelope ApiClient unwraps. */
fun ok(data: Any?, status: Int = 200): Reply = Reply(status, obj("data" to data))

/** A file answer: [text] as it is, with its content [type] (not the JSON envelope). */
fun file(text: String, type: String): Reply = Reply(200, null, mapOf("Content-Type" to type), text.encodeToByteArray())

/** An answer with no body. */
fun noContent(): Reply = Reply(204, null)

/**
 * One page of [items] by the `page` and `page_size` query parameters (1-based, size capped at
 * 200), kept whole by ApiClient because `pagination` stands beside `data`.
 */
fun Call.paged(items: List<JsonElement>, defaultSize: Int = 25): Reply {
    val size = (query["page_size"]?.toIntOrNull() ?: defaultSize).coerceIn(1, 200)
    val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val from = ((page - 1) * size).coerceAtMost(items.size)
    val to = (from + size).coerceAtMost(items.size)
    return Reply(200, obj(
        "data" to items.subList(from, to),
        "pagination" to obj(
            "page" to page,
            "page_size" to size,
            "total_items" to items.size,
            "total_pages" to (items.size + size - 1) / size,
            "has_next" to (to < items.size),
        ),
    ))
}

/** One part of a multipart/form-data body: its file name (none for a text field), type and bytes. */
class Part(val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = bytes.decodeToString()
}

/** The parts of a multipart/form-data body by name; 400 when the body is not one. */
fun Call.parts(): Map<String, Part> {
    val boundary = headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null }
        ?: fail(400, "INVALID_MULTIPART", "Expected a multipart/form-data body")
    // Latin-1 maps each byte to one char and back, so the file bytes come through untouched.
    val text = String(raw, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.associate { chunk ->
        val head = chunk.substringBefore("\r\n\r\n")
        val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val disposition = head.lines().filter { it.startsWith("Content-Disposition", true) }.joinToString(";")
        fun param(key: String) = Regex("(?:^|[;:\\s])$key=\"?([^\";]*)\"?").find(disposition)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        param("name").orEmpty() to Part(param("filename"), type, content.toByteArray(Charsets.ISO_8859_1))
    }
}

typealias Handler = Call.() -> Reply

/** Routes by method and path pattern; the match with the fewest `{param}` segments wins. */
class Router {
    private class Route(val method: String, val parts: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = add("PUT", pattern, handler)
    fun patch(pattern: String, handler: Handler) = add("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Handler) = add("DELETE", pattern, handler)

    private fun add(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** The handler and path parameters for [method] [path]; 404 or 405 when there is none. */
    fun match(method: String, path: String): Pair<Handler, Map<String, String>> {
        val parts = path.trim('/').split('/')
        val hits = routes.mapNotNull { r -> bind(r.parts, parts)?.let { r to it } }
        if (hits.isEmpty()) {
            // Printed so a path the stand-in lacks shows in the log, not only as the app's error.
            System.err.println("[server] no endpoint for $method $path")
            fail(404, "NOT_FOUND", "No such endpoint: $method $path")
        }
        val hit = hits.filter { it.first.method == method }.minByOrNull { it.second.size }
            ?: fail(405, "METHOD_NOT_ALLOWED", "$method is not allowed on $path")
        return hit.first.handler to hit.second
    }

    private fun bind(pattern: List<String>, parts: List<String>): Map<String, String>? {
        if (pattern.size != parts.size) return null
        val out = mutableMapOf<String, String>()
        for ((p, v) in pattern.zip(parts)) {
            if (p.startsWith("{") && p.endsWith("}")) out[p.substring(1, p.length - 1)] = v
            else if (p != v) return null
        }
        return out
    }
}

// ——— JSON builders and readers ———

/** A JSON value from a Kotlin one: null, text, number, boolean, map, list or JSON as it is. */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

/** A copy with [pairs] set (a null value removes the key). */
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject {
    val out = LinkedHashMap<String, JsonElement>(this)
    pairs.forEach { (k, v) -> if (v == null) out.remove(k) else out[k] = toJson(v) }
    return JsonObject(out)
}

/** A copy with only [keys], in that order, leaving out the absent ones. */
fun JsonObject.pick(vararg keys: String): JsonObject = JsonObject(keys.filter { it in this }.associateWith { getValue(it) })

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.texts(key: String): List<String> = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
