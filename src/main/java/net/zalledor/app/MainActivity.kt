/*
 * Hosts the app's Compose UI and keeps the status-bar icon style in step with the app's chosen
 * look. Deep links from notification taps are handed to Push.pendingLink, both on first launch and
 * when the activity is already running. Buffered telemetry is flushed each time the activity
 * resumes.
 */
package net.zalledor.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		enableEdgeToEdge()
		val app = application as ZalledorApplication
		// a push tap can be the thing that launched this first run
		takeLink(intent)
		setContent {
			// "light" forces light and "dark" or "zalledor" force dark. Any other value of look
			// follows the system setting.
			val dark = when (app.look) {
				"light" -> false
				"dark", "zalledor" -> true
				else -> isSystemInDarkTheme()
			}
			// the status-bar icons must come from the app's look, not just the system one
			LaunchedEffect(dark) {
				// The effect is keyed on dark, so the bar style is reapplied only when the
				// resolved mode changes.
				enableEdgeToEdge(statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark })
			}
			ZalledorRoot(app)
		}
	}

	override fun onResume() {
		super.onResume()
		val app = application as ZalledorApplication
		// upload buffered telemetry on open
		MainScope().launch { app.telemetry.flush() }
	}

	// the app is already running, so the tap lands here instead of in the launch extras
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		takeLink(intent)
	}

	private fun takeLink(intent: Intent?) {
		// An intent without the "deep_link" extra leaves any earlier pending link in place rather
		// than clearing it.
		intent?.getStringExtra("deep_link")?.let { Push.pendingLink.value = it }
	}
}
