/*
 * Notifications for the server stand-in: each account's list, newest first, in the caller's
 * language, filtered by family and unread, paged by cursor (`meta.next_cursor`, with `pagination`
 * beside `data` so ApiClient keeps the answer whole); the counts per family (the bell and the
 * chips); marking one or all read; dismissing one or all; and the account's notification
 * preferences (push on or off, quiet hours, and each kind on or off, from the catalog of kinds
 * `notification_types` in seed-notifications.json: its id is the event type the app names, e.g.
 * "LeaveApproved"). An account sees and changes only its own. `notify` is how the other areas
 * leave a notification for an account; a kind the account has stopped is not left.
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

    get("/notifications/families") {
        val rows = mine(account())
        ok(obj(
            "total" to rows.size,
            "unread" to rows.count { it.bool("read") != true },
            "families" to rows.groupBy { it.str("family") }.map { (family, of) ->
                obj("family" to family, "total" to of.size, "unread" to of.count { it.bool("read") != true })
            },
        ))
    }

    post("/notifications/{id}/read") {
        val account = account()
        val row = mine(account).firstOrNull { it.str("id") == param("id") } ?: fail(404, "NOT_FOUND", say("No such notification.", "لا يوجد إشعار بهذا المعرف."))
        ok(view(db.update("notifications", row.str("id")!!) { it.with("read" to true, "read_at" to db.now().toString()) }))
    }

    post("/notifications/read-all") {
        val unread = mine(account()).filter { it.bool("read") != true }
        unread.forEach { n -> db.update("notifications", n.str("id")!!) { it.with("read" to true, "read_at" to db.now().toString()) } }
        ok(obj("updated" to unread.size))
    }

    post("/notifications/{id}/dismiss") {
        val row = mine(account()).firstOrNull { it.str("id") == param("id") } ?: fail(404, "NOT_FOUND", say("No such notification.", "لا يوجد إشعار بهذا المعرف."))
        db.update("notifications", row.str("id")!!) { it.with("dismissed" to true) }
        noContent()
    }

    post("/notifications/dismiss-all") {
        val rows = mine(account())
        rows.forEach { n -> db.update("notifications", n.str("id")!!) { it.with("dismissed" to true) } }
        ok(obj("dismissed" to rows.size))
    }

    get("/accounts/me/notification-preferences") { ok(preferencesView(account())) }

    put("/accounts/me/notification-preferences") {
        val account = account()
        val before = preferencesOf(account)
        val types = LinkedHashMap(before.obj("types").orEmpty())
        body.obj("types")?.forEach { (type, on) ->
            val kind = db.find("notification_types", type)
            if (kind == null || kind.bool("silenceable") == false) {
                fail(422, "TYPE_NOT_SILENCEABLE", say("This notification can't be turned off.", "لا يمكن إيقاف هذا الإشعار."), mapOf("types" to type))
            }
            types[type] = on
        }
        var quiet = before["quiet_hours"]
        if ("quiet_hours" in body) {
            quiet = body.obj("quiet_hours")?.let { q ->
                val start = q.str("start")?.takeIf { it.matches(CLOCK) }
                val end = q.str("end")?.takeIf { it.matches(CLOCK) }
                if (start == null || end == null || start == end) {
                    fail(422, "VALIDATION_FAILED", say("Quiet hours need a start and a different end (HH:MM).", "تحتاج ساعات الهدوء إلى بداية ونهاية مختلفة (HH:MM)."), mapOf("quiet_hours" to "invalid"))
                }
                obj("start" to start, "end" to end)
            }
        }
        val row = before.with("types" to types, "quiet_hours" to quiet, "push_enabled" to (body.bool("push_enabled") ?: before.bool("push_enabled")))
        db.rows("notification_preferences").removeAll { it.str("id") == account.str("id") }
        db.insert("notification_preferences", row)
        ok(preferencesView(account))
    }
}

private val CLOCK = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

/**
 * Leaves a notification for an account, unless it has stopped that kind; [eventType] is the kind
 * as the app names it ("LeaveApproved"), [title] and [body] are (English, Arabic).
 */
fun Call.notify(accountId: String, family: String, eventType: String, title: Pair<String, String>, body: Pair<String, String>, deepLink: String?) {
    if (db.find("notification_preferences", accountId)?.obj("types")?.bool(eventType) == false) return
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
    n.pick("id", "family", "event_type", "deep_link", "params", "created_at").with(
        "silenceable" to (db.find("notification_types", n.str("event_type"))?.bool("silenceable") ?: true),
        "title" to say(n.str("title_en").orEmpty(), n.str("title_ar").orEmpty()),
        "body" to say(n.str("body_en").orEmpty(), n.str("body_ar").orEmpty()),
        "read" to (n.bool("read") == true),
    )

/** The account's stored preferences: `{id, push_enabled, quiet_hours, types: {TYPE: on}}`. */
private fun Call.preferencesOf(account: JsonObject): JsonObject =
    db.find("notification_preferences", account.str("id"))
        ?: obj("id" to account.str("id"), "push_enabled" to true, "quiet_hours" to null, "types" to obj())

/** The preferences as the app reads them: the kinds of the catalog, by family, each on or off. */
private fun Call.preferencesView(account: JsonObject): JsonObject {
    val prefs = preferencesOf(account)
    return obj(
        "push_enabled" to (prefs.bool("push_enabled") != false),
        "quiet_hours" to prefs["quiet_hours"],
        "families" to db.rows("notification_types").groupBy { it.str("family") }.map { (family, kinds) ->
            obj("family" to family, "types" to kinds.map { k ->
                obj(
                    "event_type" to k.str("id"),
                    "silenceable" to (k.bool("silenceable") != false),
                    "enabled" to (prefs.obj("types")?.bool(k.str("id")!!) != false),
                )
            })
        },
    )
}
