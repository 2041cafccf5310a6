/*
 * Shows the details editor in a bottom sheet that opens fully expanded. It loads the original
 * details and the country list, keeps the sheet's state here, and hands everything to the inner
 * DetailsSheet overload with the sheet scope.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.requests.Answer

@Composable
fun DetailsSheet(
    dt: Details,
    s: Strings,
    key: String,
    open: suspend () -> DetailsOriginal,
    save: suspend (DetailsOriginal, DetailsDraft) -> Answer,
    onDismiss: () -> Unit,
    saved: () -> Unit,
) {
    // The account is created once and kept across recompositions, so both loads and the inner
    // sheet use the same instance.
    val account = remember { dt.account() }
    // Both loads take this counter, so the retry lambda given to the inner sheet changes their
    // input by incrementing it.
    var reload by remember { mutableIntStateOf(0) }
    val original = rememberLoad(s, reload, key) { open() }
    // Countries take only the counter, not key, as their list does not depend on which details are
    // open.
    val countries = rememberLoad(s, reload) { account.countries() }
    var feedback by remember { mutableStateOf<DetailsDraft?>(null) }
    var navTitle by remember { mutableStateOf<String?>(null) }
    var navBusy by remember { mutableStateOf(false) }
    var notNextOfKin by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    NSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        DetailsSheet(
            s,
            original,
            dt,
            countries,
            scope,
            save,
            toast,
            saved,
            onDismiss,
            account,
            { reload++ },
            feedback,
            navTitle,
            notNextOfKin,
            navBusy,
            this,
        )
    }
}
