/*
 * The signed-in shells. SignedIn is the clinician shell (nurses; head nurses with `head`) and the
 * manager shell (ManagerShell.opens): a stack of route strings, the tab state, the bottom tabs of
 * the role (Links.TAB_ROOTS for clinicians, ManagerShell.tabs for managers) and one screen per
 * route, the top of the stack. `SignedIn$open` is the one way to a route: it rewrites the route
 * for the shell and role, guards it, and pushes it (a tab root resets the stack to that tab).
 * AdminSignedIn is the same for the admin shell (Ops.tabs) with adminSignedInOpen. The shells also
 * open a tapped push link, register the push token, refresh the notification counts on each
 * push, report the screen to telemetry and run the review prompt once they open.
 *
 * To add a screen: one branch in the `when` of the shell, on the route's `path` (`path == "/home"`,
 * `path.startsWith("/swap/")`); a route the `when` does not know shows the not-found page.
 */
package net.zalledor.app

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.zalledor.design.NIcons
import net.zalledor.feature.auth.BoundaryScreen
import net.zalledor.feature.manager.ExecutiveScreen
import net.zalledor.feature.manager.ManagerMoreScreen
import net.zalledor.feature.manager.WardAttentionScreen
import net.zalledor.feature.manager.WorkforceScreen
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.feature.notifications.NotificationBell
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ManagerShell
import net.zalledor.shared.manager.OverviewKind
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Workforce
import net.zalledor.shared.notifications.Links
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.PushArrivals
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.store.ReviewPrompt

@Composable
fun SignedIn(app: ZalledorApplication, s: Strings, principal: Principal) {
    val session = app.session
    val manager = ManagerShell.opens(principal)
    // Head nurses build their ward's roster; they keep the clinician shell with its head screens.
    val head = principal.can("schedule.generate")
    // The clinician tabs are the roots that stay themselves for a clinician (/leave is the inbox's).
    val tabs = Links.TAB_ROOTS.filter { Links.normalize(it, false) == it }
    val managerTabs = if (manager) ManagerShell.tabs(principal) else emptyList()
    val bar = if (manager) managerTabs else tabs
    val stack = remember { mutableStateListOf(bar.first()) }
    val tab = remember { mutableStateOf(bar.first()) }
    val requestsTab = remember { mutableStateOf("") }
    val rosterPart = remember { mutableStateOf("") }
    val pane = remember { mutableStateOf(InboxPane.Chats) }
    val inboxFilter = remember { mutableStateOf(InboxFilter.Progress) }
    val schedule = remember { ScheduleFeed(session, s, app.store) }
    val log = remember { NotificationLog(session, s) }
    val oversight = remember { Oversight(session, s) }
    val workforce = remember { Workforce(session, s) }
    val scope = rememberCoroutineScope()
    val open = remember {
        SignedInOpen14(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter)
    }
    val openTab = remember {
        SignedInOpener151(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter)
    }
    ShellEffects(app, stack)
    LaunchedEffect(Unit) {
        Push.pendingLink.filterNotNull().collect { link ->
            Push.pendingLink.value = null
            Links.target(link, manager, principal.isManager)?.let(open)
        }
    }
    LaunchedEffect(Unit) { PushArrivals.tick.map {}.collect(SignedInNotificationCollector(log, stack)) }
    val back = { stack.removeAt(stack.lastIndex); Unit }
    BackHandler(stack.size > 1, back)
    val route = stack.last()
    val path = route.substringBefore('?')
    Shell(s, bar, tab.value, openTab) {
        when {
            path == "/forbidden" -> BoundaryScreen(s, forbidden = true, canGoBack = stack.size > 1, onBack = back) { open(bar.first()) }
            (path == "/m/overview" || path == "/m/ward") && ManagerShell.overview(principal) == OverviewKind.Wards ->
                WardAttentionScreen(oversight, s, { NotificationBell(log, s) { open("/notifications") } }) { ward ->
                    oversight.active = ward
                    open(if (manager) "/m/roster" else "/schedule")
                }
            path == "/m/overview" || path == "/m/executive" -> ExecutiveScreen(oversight, s, back.takeIf { path != "/m/overview" })
            path == "/m/more" -> ManagerMoreScreen(principal, s, open) { scope.launch { signOutSession(session) } }
            path == "/m/workforce" -> WorkforceScreen(workforce, s, back, open)
            else -> BoundaryScreen(s, forbidden = false, canGoBack = stack.size > 1, onBack = back) { open(bar.first()) }
        }
    }
}

/**
 * Opens [target] in the clinician or manager shell: the route is rewritten for the shell and the
 * role (a route the person may not enter becomes /forbidden), its query sets the state its screen
 * reads, and it is pushed; a tab root selects its tab and starts the stack anew.
 */
internal fun `SignedIn$open`(
    head: Boolean,
    tabs: List<String>,
    stack: SnapshotStateList<String>,
    manager: Boolean,
    principal: Principal,
    managerTabs: List<String>,
    schedule: ScheduleFeed?,
    tab: MutableState<String>,
    requestsTab: MutableState<String>,
    rosterPart: MutableState<String>,
    pane: MutableState<InboxPane>,
    inboxFilter: MutableState<InboxFilter>,
    target: String,
) {
    val rewritten = if (manager) ManagerShell.route(principal, target) else Links.normalize(target, principal.isManager)
    val route = if (ManagerShell.allowed(principal, rewritten)) rewritten else "/forbidden"
    val path = route.substringBefore('?')
    val query = route.substringAfter('?', "").split('&')
    if (path == "/schedule" && "pick=swap" in query) schedule?.askPickSwap()
    if (path == "/inbox" && "tab=requests" in query) pane.value = InboxPane.Requests
    if (path == "/m/messages" && "tab=requests" in query) requestsTab.value = "requests"
    if (path in (if (manager) managerTabs else tabs)) {
        tab.value = path
        stack.clear()
    }
    stack.add(route)
}

/** [`SignedIn$open`] under the name the tab callbacks use. */
internal fun signedInOpen(
    head: Boolean,
    tabs: List<String>,
    stack: SnapshotStateList<String>,
    manager: Boolean,
    principal: Principal,
    managerTabs: List<String>,
    schedule: ScheduleFeed?,
    tab: MutableState<String>,
    requestsTab: MutableState<String>,
    rosterPart: MutableState<String>,
    pane: MutableState<InboxPane>,
    inboxFilter: MutableState<InboxFilter>,
    target: String,
) = `SignedIn$open`(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter, target)

/** The admin shell: the admin centre's tabs (Ops.tabs) over one screen per route. */
@Composable
fun AdminSignedIn(app: ZalledorApplication, s: Strings, principal: Principal) {
    val tabs = Ops.tabs(principal)
    val stack = remember { mutableStateListOf(tabs.first()) }
    val tab = remember { mutableStateOf(tabs.first()) }
    val open = remember { AdminSignedInOpener511(principal, stack, tabs, tab) }
    ShellEffects(app, stack)
    LaunchedEffect(Unit) {
        Push.pendingLink.filterNotNull().collect { link ->
            Push.pendingLink.value = null
            if (Links.isRoutable(link)) open(link)
        }
    }
    val back = { stack.removeAt(stack.lastIndex); Unit }
    BackHandler(stack.size > 1, back)
    val route = stack.last()
    val path = route.substringBefore('?')
    Shell(s, tabs, tab.value, open) {
        when {
            path == "/forbidden" -> BoundaryScreen(s, forbidden = true, canGoBack = stack.size > 1, onBack = back) { open(tabs.first()) }
            else -> BoundaryScreen(s, forbidden = false, canGoBack = stack.size > 1, onBack = back) { open(tabs.first()) }
        }
    }
}

/** Opens [tab] (or any route) in the admin shell; Ops.allowed guards it. */
internal fun adminSignedInOpen(
    principal: Principal,
    stack: SnapshotStateList<String>,
    tabs: List<String>,
    tabState: MutableState<String>,
    tab: String,
) {
    val route = if (Ops.allowed(principal, tab)) tab else "/forbidden"
    val path = route.substringBefore('?')
    if (path in tabs) {
        tabState.value = path
        stack.clear()
    }
    stack.add(route)
}

/** What both shells run: push registration, telemetry's screen, the review prompt. */
@Composable
private fun ShellEffects(app: ZalledorApplication, stack: SnapshotStateList<String>) {
    val session = app.session
    val activity = LocalContext.current as? Activity
    LaunchedEffect(Unit) {
        Push.token.filterNotNull().collect { SignedInRegisterPush6_1_1(session, it).invoke(this) }
    }
    LaunchedEffect(stack.lastOrNull()) { stack.lastOrNull()?.let(app.telemetry::screen) }
    LaunchedEffect(Unit) {
        SignedInReviewPrompt7_1_1(ReviewPrompt(session, app.store, "android", null), activity).invoke(this)
    }
}

/** The tab bar of [tabs] under the [content] of the current route. */
@Composable
private fun Shell(s: Strings, tabs: List<String>, selected: String, onTab: (String) -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { t ->
                    val (label, icon) = TAB_FACES[t] ?: (K.navMore to NIcons.next)
                    NavigationBarItem(
                        selected = t == selected,
                        onClick = { onTab(t) },
                        icon = { Icon(icon, null) },
                        label = { Text(s[label]) },
                    )
                }
            }
        },
    ) { padding -> Box(Modifier.padding(padding)) { content() } }
}

/** Each tab's label and glyph. */
private val TAB_FACES: Map<String, Pair<K, ImageVector>> = mapOf(
    "/home" to (K.navHome to NIcons.sparkle),
    "/schedule" to (K.navSchedule to NIcons.calendar),
    "/inbox" to (K.navMessages to NIcons.mail),
    "/profile" to (K.profileTitle to NIcons.person),
    "/m/overview" to (K.navHome to NIcons.chart),
    "/m/roster" to (K.navTeam to NIcons.roster),
    "/m/requests" to (K.navRequests to NIcons.pending),
    "/m/messages" to (K.navMessages to NIcons.mail),
    "/m/coverage" to (K.navCoverage to NIcons.people),
    "/m/more" to (K.navMore to NIcons.settings),
    "/admin/center" to (K.opsNavCenter to NIcons.chart),
    "/admin/verifications" to (K.adminVerificationsTitle to NIcons.shield),
    "/admin/accounts" to (K.adminAccountsTitle to NIcons.people),
    "/admin/reports" to (K.opsNavReports to NIcons.flag),
    "/admin/broadcasts" to (K.opsNavBroadcasts to NIcons.bell),
)
