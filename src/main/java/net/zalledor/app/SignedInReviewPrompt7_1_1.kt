/*
 * A suspending action that reports an app opening to the review prompt and may then start the Play
 * in-app review flow.
 */
package net.zalledor.app

import android.app.Activity
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.store.ReviewPrompt

// Records the app opening and, when the prompt says so, starts the in-app review flow.
internal class SignedInReviewPrompt7_1_1(
    private val prompt: ReviewPrompt,
    private val activity: Activity?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appOpened runs first on every invocation, even when there is no activity. A false result
        // ends the run before the review API is touched.
        if (!prompt.appOpened()) return
        if (activity == null) return
        val manager: ReviewManager = ReviewManagerFactory.create(activity)
        // The request completes asynchronously. The flow is launched only from the listener, and
        // only after a successful request; a failed request is dropped.
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
        }
    }
}
