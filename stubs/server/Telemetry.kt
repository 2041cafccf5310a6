/*
 * Telemetry for the server stand-in: the app's batches of feature/screen events and scrubbed error
 * reports are stored (by install id, never by account; each error with a fingerprint of its type
 * and message, for the admin's error pages), and each account's telemetry consent is kept. A
 * signed-in account that has turned telemetry off gets 403 for a batch, which the app takes as
 * its opt-out.
 */
package net.zalledor.stubs.server

import kotlinx.serialization.json.JsonObject

fun Router.telemetry() {
    post("/telemetry/events") {
        refuseOptedOut()
        val events = body.list("events")
        events.forEach { e ->
            db.insert("telemetry_events", batch().with("name" to e.str("name"), "received_at" to db.now().toString()))
        }
        ok(obj("accepted" to events.size), 202)
    }

    post("/telemetry/errors") {
        refuseOptedOut()
        val errors = body.list("errors")
        errors.forEach { e ->
            db.insert("telemetry_errors", JsonObject(batch() + e).with(
                "id" to db.newId("err"),
                "fingerprint" to "%08x".format("${e.str("error_type")}|${e.str("message")}".hashCode()),
                "build" to body.str("build"),
                "os_version" to body.str("os_version"),
                "received_at" to db.now().toString(),
            ))
        }
        ok(obj("accepted" to errors.size), 202)
    }

    get("/accounts/me/telemetry-consent") { ok(consent(account())) }

    put("/accounts/me/telemetry-consent") {
        val account = account()
        val enabled = body.bool("enabled") ?: fail(422, "VALIDATION_FAILED", "enabled is required.", mapOf("enabled" to "required"))
        val saved = db.update("accounts", account.str("id")!!) {
            it.with("telemetry_consent" to obj("enabled" to enabled, "updated_at" to db.now().toString()))
        }
        ok(consent(saved))
    }
}

/** `{enabled, default}`: enabled and default (undecided) until the person chooses. */
private fun consent(account: JsonObject): JsonObject {
    val chosen = account.obj("telemetry_consent") ?: return obj("enabled" to true, "default" to true)
    return obj("enabled" to (chosen.bool("enabled") == true), "default" to false, "updated_at" to chosen.str("updated_at"))
}

/** 403 when the batch comes from a signed-in account that has turned telemetry off. */
private fun Call.refuseOptedOut() {
    if (headers["authorization"] == null) return
    val account = runCatching { account() }.getOrNull() ?: return
    if (consent(account).bool("enabled") == false) fail(403, "TELEMETRY_OFF", "Telemetry is off for this account.")
}

private fun Call.batch(): JsonObject = body.pick("install_id", "platform", "app_version")
