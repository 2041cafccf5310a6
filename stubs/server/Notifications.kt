/*
 * Notifications for the server stand-in: each account's list, newest first, in the caller's
 * language, filtered by family and unread, paged by cursor (`meta.next_cursor`, with `pagination`
 * beside `data` so ApiClient keeps the answer whole), and marking one read. `notify` is how the
 * other areas leave a notification for an account.
 */
package net.zalledor.stubs.server

import kotlinx.serialization.json.JsonObject

fun Router.notifications() {
    get("/notifications") {
        val account = account()
        val rows = mine(account)
            .filter { query["family"] == null || it.str("family") == query["family"] }
            .filter { query["unread_only"] != "true" || it.bool("read") != true }
        val size = (query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val from = query["cursor"]?.toIntOrNull()?.coerceIn(0, rows.size) ?: 0
        val to = (from + size).coerceAtMost(rows.size)
        val next = if (to < rows.size) to.toString() else null
        Reply(200, obj(
            "data" to rows.subList(from, to).map { view(it) },
            "pagination" to obj("page_size" to size, "total_items" to rows.size, "has_next" to (next != null)),
            "meta" to obj("next_cursor" to next),
        ))
    }

    post("/notifications/{id}/read") {
        val account = account()
        val row = mine(account).firstOrNull { it.str("id") == param("id") } ?: fail(404, "NOT_FOUND", say("No such notification.", "لا يوجد إشعار بهذا المعرف."))
        ok(view(db.update("notifications", row.str("id")!!) { it.with("read" to true, "read_at" to db.now().toString()) }))
    }
}

/** Leaves a notification for an account; [title] and [body] are (English, Arabic). */
fun Call.notify(accountId: String, family: String, eventType: String, title: Pair<String, String>, body: Pair<String, String>, deepLink: String?) {
    db.insert("notifications", obj(
        "id" to db.newId("ntf"),
        "account_id" to accountId,
        "family" to family,
        "event_type" to eventType,
        "title_en" to title.first, "title_ar" to title.second,
        "body_en" to body.first, "body_ar" to body.second,
        "deep_link" to deepLink,
        "read" to false,
        "created_at" to db.now().toString(),
    ))
}

/** The account's notifications that are not dismissed, newest first. */
private fun Call.mine(account: JsonObject): List<JsonObject> = db.rows("notifications")
    .filter { it.str("account_id") == account.str("id") && it.bool("dismissed") != true }
    .sortedByDescending { it.str("created_at") }

private fun Call.view(n: JsonObject): JsonObject =
    n.pick("id", "family", "event_type", "deep_link", "silenceable", "params", "created_at").with(
        "title" to say(n.str("title_en").orEmpty(), n.str("title_ar").orEmpty()),
        "body" to say(n.str("body_en").orEmpty(), n.str("body_ar").orEmpty()),
        "read" to (n.bool("read") == true),
    )
