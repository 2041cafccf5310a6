/*
 * The store review prompt for the server stand-in: the app asks before it shows the platform's
 * review sheet, and the answer is `allowed` unless this account was allowed one in the last 120
 * days. Every ask is kept, with its trigger, platform and app version.
 */
package net.zalledor.stubs.server

import java.time.Duration
import java.time.Instant

fun Router.reviewPrompts() {
    post("/review-prompts") {
        val account = account()
        val since = db.now() - Duration.ofDays(120)
        val allowed = db.rows("review_prompts").none {
            it.str("account_id") == account.str("id") && it.bool("allowed") == true && Instant.parse(it.str("asked_at")) > since
        }
        db.insert("review_prompts", body.pick("trigger", "platform", "app_version").with(
            "id" to db.newId("rp"),
            "account_id" to account.str("id"),
            "allowed" to allowed,
            "asked_at" to db.now().toString(),
        ))
        ok(obj("allowed" to allowed))
    }
}
