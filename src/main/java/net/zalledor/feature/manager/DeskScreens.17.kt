/*
 * Runs manager actions on employees behind a shared busy flag and shows bottom sheets for changing
 * a posting's role or ward. employeeManageAct sets the busy flag before it launches the call,
 * clears it once the suspended call returns its answer, and then toasts and reloads. The role
 * sheet loads the grantable roles and shows a skeleton, a retryable failure or the role list. The
 * ward sheet gives its retry counter and inputs to wardSheetContent.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.requests.Answer

/* Marks the screen busy, runs [block] in [scope], toasts the answer's message if it has one
 * and reloads when the answer is ok. */
private fun employeeManageAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    reload: () -> Unit,
    block: suspend () -> Answer,
) {
    // The flag is set before the coroutine starts, so the caller already sees it busy when this
    // function returns.
    busy.value = true
    scope.launch {
        block().let { r ->
            busy.value = false
            r.toast?.let(toaster::show)
            // An answer that is not ok can still show its toast but never triggers a reload.
            if (r.ok) reload()
        }
    }
}

/**
 * Sheet listing the roles that can be granted for [posting]; the current role is marked and
 * not clickable, any other one is passed to [onPick] by its id.
 */
@Composable
private fun RoleSheet(
    manage: net.zalledor.shared.manager.Manage,
    strings: net.zalledor.shared.l10n.Strings,
    posting: net.zalledor.shared.manager.Posting,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Each retry tap from the failure view increments this counter.
    var retry by remember { mutableIntStateOf(0) }
    NSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(strings[K.manageChangeRole], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.S3))
            // retry and posting.ward are passed alongside the loader, so a retry tap or a posting
            // with another ward gives rememberLoad new inputs.
            val load = rememberLoad(strings, retry, posting.ward) { manage.loadRoles(posting) }
            when (load) {
                Load.Loading -> LoadingSkeleton(2, 44)
                is Load.Failed -> Failed(load, strings) { retry += 1 }
                is Load.Ready -> {
                    val roles = load.value
                    if (roles.isEmpty()) {
                        Text(strings[K.noGrantableRoles], style = TypeScale.body, color = Ink.primary)
                    } else {
                        roles.forEach { role ->
                            val current = role.id == posting.roleId
                            ChoiceRow(
                                if (current) NIcons.Check else NIcons.Shield,
                                role.name,
                                current,
                                if (current) null else ({ onPick(role.id) }),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Sheet for picking a ward for [posting]; the picked ward goes to [onPick]. */
@Composable
private fun WardSheet(
    manage: net.zalledor.shared.manager.Manage,
    strings: net.zalledor.shared.l10n.Strings,
    view: net.zalledor.shared.manager.ManageView,
    posting: net.zalledor.shared.manager.Posting,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The state holder itself is kept, not a delegated value, so wardSheetContent receives the
    // holder remembered here.
    val retry = remember { mutableIntStateOf(0) }
    NSheet(onDismiss) {
        wardSheetContent(strings, posting, manage, view, retry, onPick)
    }
}
