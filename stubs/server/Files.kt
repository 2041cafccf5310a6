/*
 * Uploaded files for the server stand-in, shared by the areas: a multipart upload to /files (a
 * support screenshot, a document attached to a leave request or a next-roster wish), an address
 * for it (/files/{id}/url), and its bytes through that address, which carries the file's own
 * token so a picture loads without the bearer token. Files are kept in memory (the `files` table).
 * The owner sees a file; a chat's file its members (Messaging.kt); a support screenshot is also
 * seen by the admins and the ticket's opener; a request's document by a leave reviewer of its
 * ward, unless it is medical.
 */
package net.zalledor.stubs.server

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonObject

private val random = SecureRandom()
private const val MAX_FILE = 10 * 1024 * 1024

/** The records a document may be attached to, by `entity_type`, and their tables. */
private val ATTACHABLE = mapOf("leave_request" to "leave_requests", "temporary_constraint" to "temporary_constraints")

fun Router.files() {
    post("/files") {
        val account = account()
        val parts = parts()
        val part = parts["file"] ?: fail(422, "VALIDATION_FAILED", say("Choose a file.", "اختر ملفًا."), mapOf("file" to "required"))
        val classification = parts["classification"]?.text ?: "WORKFORCE_CONFIDENTIAL"
        if (classification == "SUPPORT" && part.type !in setOf("image/jpeg", "image/png")) {
            fail(422, "SUPPORT_FILE_INVALID", say("Only pictures can be added.", "يمكن إضافة الصور فقط."))
        }
        val entityType = parts["entity_type"]?.text
        val owner = entityType?.let { type ->
            val table = ATTACHABLE[type] ?: fail(422, "VALIDATION_FAILED", say("Unknown kind of record.", "نوع سجل غير معروف."), mapOf("entity_type" to "invalid"))
            db.find(table, parts["entity_id"]?.text)?.takeIf { it.str("employee_id") == account.str("employee_id") } ?: forbidden()
        }
        val file = storeFile(account, part, classification, entityType, owner?.str("id"))
        val ref = file.pick("id", "filename", "content_type", "size", "classification")
        if (owner != null) db.update(ATTACHABLE.getValue(entityType), owner.str("id")!!) { it.with("files" to it.list("files") + ref) }
        ok(ref.with("file_id" to file.str("id")), 201)
    }

    get("/files/{id}/url") {
        val account = account()
        val file = db.find("files", param("id")) ?: fail(404, "NOT_FOUND", say("No such file.", "لا يوجد ملف بهذا المعرف."))
        if (!canSee(account, file)) fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
        ok(obj("url" to contentUrl(file), "expires_in" to 300))
    }

    get("/files/{id}/content") {
        val file = db.find("files", param("id"))?.takeIf { it.str("token") == query["token"] }
            ?: fail(404, "NOT_FOUND", say("No such file.", "لا يوجد ملف بهذا المعرف."))
        Reply(200, null, mapOf("Content-Type" to file.str("content_type").orEmpty()), Base64.getDecoder().decode(file.str("data")))
    }
}

fun Call.storeFile(account: JsonObject, part: Part, classification: String, entityType: String? = null, entityId: String? = null, max: Long = MAX_FILE.toLong()): JsonObject {
    if (part.bytes.size > max) fail(422, "FILE_TOO_LARGE", say("The file is larger than ${max / 1048576} MB.", "حجم الملف أكبر من ${max / 1048576} ميغابايت."))
    val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    return db.insert("files", obj(
        "id" to db.newId("file"), "account_id" to account.str("id"), "classification" to classification,
        "entity_type" to entityType, "entity_id" to entityId,
        "filename" to (part.filename ?: "file"), "content_type" to (part.type ?: "application/octet-stream"), "size" to part.bytes.size,
        "token" to token, "data" to Base64.getEncoder().encodeToString(part.bytes), "created_at" to db.now().toString(),
    ))
}

fun contentUrl(file: JsonObject) = "${Server.PREFIX}/files/${file.str("id")}/content?token=${file.str("token")}"

private fun Call.canSee(account: JsonObject, file: JsonObject): Boolean {
    if (file.str("account_id") == account.str("id") || chatFileVisible(account, file)) return true
    ATTACHABLE[file.str("entity_type")]?.let { table ->
        val owner = db.find(table, file.str("entity_id"))
        return file.str("classification") != "MEDICAL" && holds(account, "leave.review", owner?.str("department_id"))
    }
    if (file.str("classification") != "SUPPORT") return false
    if (db.permissions(account).any { it.str("permission") == "verification.review" }) return true
    val tickets = db.rows("support_replies").filter { file.str("id") in it.texts("files") }.mapNotNull { it.str("ticket_id") }
    return tickets.any { db.find("support_tickets", it)?.str("account_id") == account.str("id") }
}
