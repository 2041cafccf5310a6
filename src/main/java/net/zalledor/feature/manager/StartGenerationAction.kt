/*
 * Starts a generation job and publishes it into two Compose states, or shows a localized toast
 * when starting fails.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Generation
import net.zalledor.shared.manager.JobView
import net.zalledor.shared.manager.failureMessage

internal class StartGenerationAction(
    private val gen: Generation,
    private val toast: Toaster,
    private val strings: Strings,
    private val jobState: MutableState<JobView?>,
    private val runningState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val job = gen.start()
            // Both states are set only after start returns, so a failed start leaves them
            // unchanged.
            jobState.value = job
            runningState.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toast.show(e.failureMessage(strings))
        }
    }
}
