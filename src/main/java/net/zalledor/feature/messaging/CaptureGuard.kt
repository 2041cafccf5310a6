/*
 * Marks an activity's window secure between begin and end. On Android 14 and later, it also
 * forwards screenshot events to a callback.
 */
package net.zalledor.feature.messaging

import android.app.Activity
import android.os.Build
import android.view.WindowManager

class CaptureGuard(private val activity: Activity?) {
    /**
     * Keeps the registered listener so end can unregister the same instance; it is null when
     * nothing is registered.
     */
    private var callback: Any? = null

    fun begin(onScreenshot: () -> Unit) {
        // With no activity, both begin and end do nothing.
        val window = activity ?: return
        window.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val listener = Activity.ScreenCaptureCallback { onScreenshot() }
            window.registerScreenCaptureCallback(window.mainExecutor, listener)
            callback = listener
        }
    }

    fun end() {
        val window = activity ?: return
        window.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (callback as? Activity.ScreenCaptureCallback)?.let(window::unregisterScreenCaptureCallback)
        }
        // Cleared so a repeated end finds nothing to unregister.
        callback = null
    }
}
