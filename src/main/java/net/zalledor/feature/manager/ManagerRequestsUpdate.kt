/*
 * Copies swapsForbidden from a ready queues result into the forbidden state.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.manager.ManagerQueues

internal class ManagerRequestsUpdate(
    private val v: Load<ManagerQueues>,
    private val forbidden: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (v as? Load.Ready)?.let { forbidden.value = it.value.swapsForbidden }
    }
}
