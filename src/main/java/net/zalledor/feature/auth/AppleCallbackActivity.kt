/*
 * Receives the sign-in redirect, publishes its query to AppleWeb.callback, reopens the launcher
 * task and closes itself.
 */
package net.zalledor.feature.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the Apple sign-in redirect: stores the callback's encoded query on
 * [AppleWeb.callback], brings the app's launcher task back to the front and
 * finishes immediately.
 */
class AppleCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing URI or query stores an empty string rather than null.
        AppleWeb.callback.value = intent?.data?.encodedQuery.orEmpty()

        // If there is no launch intent, nothing starts, but the activity still finishes.
        packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ?.let(::startActivity)

        finish()
    }
}
