/*
 * Two private bottom-sheet pickers let an admin choose a new ward or job for an account.
 * WardPicker loads the options through rememberLoad and keys that load on a retry counter. It
 * shows a skeleton while loading and a retry action on failure. On success it lists each
 * hospital's wards and reports the chosen hospital and ward through onPick. JobPicker only hosts a
 * sheet and hands its remembered int state to jobPickerContent.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountView
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
private fun WardPicker(
    accounts: AdminAccounts,
    strings: Strings,
    view: AccountView,
    onDismiss: () -> Unit,
    onPick: (OptHospital, OptWard) -> Unit,
) {
    // Bumped to reload the ward options after a failure.
    var retry by remember { mutableIntStateOf(0) }
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-expanded state.
    NSheet(onDismiss = onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s6),
        ) {
            Text(strings[K.adminMoveTitle], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.s1))
            Text(strings[K.adminMoveHint], style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.s4))
            // Passing retry as the generation ties the load to the counter, so a bump from 0 to 1
            // after a failure asks for a fresh accounts.options() call.
            val load = rememberLoad(strings, retry) {
                accounts.options()
            }
            when (load) {
                Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 56)
                is Load.Failed -> Failed(load, strings) { retry += 1 }
                is Load.Ready -> load.value.hospitals.forEach { hospital ->
                    Text(hospital.name, style = TypeScale.eyebrow, color = Ink.quiet, modifier = Modifier.padding(bottom = T.s2))
                    hospital.wards.forEach { ward ->
                        val current = ward.id == view.departmentId
                        OptionRow(
                            name = ward.name,
                            selected = current,
                            active = ward.active && !current,
                            note = accounts.wardNote(view, ward),
                        ) { onPick(hospital, ward) }
                    }
                    Spacer(Modifier.height(T.s3))
                }
            }
        }
    }
}

@Composable
private fun JobPicker(
    accounts: AdminAccounts,
    strings: Strings,
    view: AccountView,
    onDismiss: () -> Unit,
    onPick: (OptJob) -> Unit,
) {
    // The state holder itself, not its value, is passed on, so jobPickerContent can both read and
    // change it. remember keeps it across recompositions, and it starts again at 0 when the picker
    // re-enters composition.
    val active = remember { mutableIntStateOf(0) }
    NSheet(onDismiss = onDismiss) {
        jobPickerContent(strings, accounts, active, view, onPick)
    }
}
