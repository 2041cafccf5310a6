/*
 * Creates a competency or certification through Manage, clears busy and shows any returned
 * message. When an id comes back, it bumps again and then sets itemId.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Manage

internal suspend fun defineCompetency(
    manage: Manage,
    certification: Boolean,
    code: String,
    ar: String,
    en: String,
    why: String,
    toaster: Toaster,
    busy: MutableState<Boolean>,
    again: MutableIntState,
    itemId: MutableState<String?>,
) {
    val (created, message) = manage.define(certification, code, ar, en, why)
    busy.value = false
    message?.let(toaster::show)
    created?.let { newId ->
        again.intValue += 1
        // again changes 50 ms before itemId is set; a null id skips both steps.
        delay(50)
        itemId.value = newId
    }
}
