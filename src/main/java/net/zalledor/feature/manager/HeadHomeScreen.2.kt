/*
 * Builds the head-manager home screen, which needs an admin session token and otherwise shows only
 * the forbidden notice. The urgent book and the duty list are loaded with that token, and the
 * substitute count is fetched in an effect. All three are keyed on one shared retry counter, which
 * both pull-to-refresh and the substitute sheet bump. A short sheet or a substitute sheet is drawn
 * over the content whenever its view is set.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.ShortView
import net.zalledor.shared.manager.UrgentView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HeadHomeScreen(
    desk: HeadDesk,
    onOpen: (Any) -> Unit,
) {
    val strings = Locale.strings
    // A session that is not Session.Admin, or an admin session with no body, gives a null token
    // and so leads to the forbidden notice.
    val adminToken = (LocalSession.current as? Session.Admin)?.body?.token
    var retryCount by remember { mutableIntStateOf(0) }
    var userRefreshing by remember { mutableStateOf(false) }

    Scaffold { padding ->
        if (adminToken == null) {
            Box(Modifier.padding(padding)) { Forbidden(strings) }
            return@Scaffold
        }

        // Both loads take the retry counter and the token as keys, along with the strings.
        val urgent = rememberLoad(strings, retryCount, adminToken) {
            desk.urgentBook(adminToken)
        }
        val duty = rememberLoad(strings, retryCount, adminToken) {
            desk.duty(adminToken)
        }

        var substitutesReload by remember { mutableIntStateOf(0) }
        var substitutesCount by remember { mutableStateOf<Int?>(null) }

        // The effect is keyed on the retry counter, so it reruns on every bump. The refresh
        // indicator clears only after the substitute count has returned. The reload counter rises
        // each time, even when the count itself is unchanged.
        LaunchedEffect(retryCount) {
            substitutesCount = desk.substitutes(adminToken)
            substitutesReload++
            userRefreshing = false
        }

        // A forbidden answer from either load replaces the whole screen with the notice.
        if ((urgent as? Load.Failed)?.forbidden == true || (duty as? Load.Failed)?.forbidden == true) {
            Box(Modifier.padding(padding)) { Forbidden(strings) }
            return@Scaffold
        }

        var shortView by remember { mutableStateOf<ShortView?>(null) }
        var urgentView by remember { mutableStateOf<UrgentView?>(null) }

        // Pull-to-refresh: shows the indicator and bumps the retry counter, which reloads everything.
        PullToRefreshBox(
            isRefreshing = userRefreshing,
            onRefresh = {
                userRefreshing = true
                retryCount++
            },
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            headHomeScreenContent(
                strings, urgent, onOpen, duty, desk, retryCount,
                shortView, { shortView = it }, urgentView, { urgentView = it }, substitutesReload, substitutesCount,
            )
        }

        shortView?.let { view ->
            ShortSheet(
                view,
                strings,
                { shortView = null },
                {
                    // The view goes to onOpen before it is cleared; clearing it first would leave
                    // let with null, and nothing would open.
                    shortView?.let(onOpen)
                    shortView = null
                },
            )
        }

        // Along with close and open, the sheet gets a callback that bumps the retry counter, which
        // reruns every keyed load.
        urgentView?.let { view ->
            SubstituteSheet(
                desk,
                strings,
                adminToken,
                view,
                { urgentView = null },
                {
                    urgentView?.let(onOpen)
                    urgentView = null
                },
                { retryCount++ },
            )
        }
    }
}
