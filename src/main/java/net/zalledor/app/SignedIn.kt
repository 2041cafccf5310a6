/*
 * The signed-in shells. SignedIn is the clinician shell (nurses; head nurses with `head`) and the
 * manager shell (ManagerShell.opens): a stack of route strings, the tab state, the bottom tabs of
 * the role (Links.TAB_ROOTS for clinicians, ManagerShell.tabs for managers) and one screen per
 * route, the top of the stack. openRoute is the one way to a route: it rewrites the route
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import java.net.URLDecoder
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.toastFloor
import net.zalledor.feature.auth.BoundaryScreen
import net.zalledor.feature.home.HomeScreen
import net.zalledor.feature.manager.AdminAccountsScreen
import net.zalledor.feature.manager.AdminActivityScreen
import net.zalledor.feature.manager.AdminCenterScreen
import net.zalledor.feature.manager.AdminErrorsScreen
import net.zalledor.feature.manager.AdminHealthScreen
import net.zalledor.feature.manager.AdminHospitalScreen
import net.zalledor.feature.manager.AdminReportsScreen
import net.zalledor.feature.manager.AdminSupportScreen
import net.zalledor.feature.manager.AuditScreen
import net.zalledor.feature.manager.AnnouncementsScreen
import net.zalledor.feature.manager.ApprovalsScreen
import net.zalledor.feature.manager.CoverageScreen
import net.zalledor.feature.manager.DeputyScreen
import net.zalledor.feature.manager.EmployeeScreen
import net.zalledor.feature.manager.EmployeeManageScreen
import net.zalledor.feature.manager.ExecutiveScreen
import net.zalledor.feature.manager.GenerateScreen
import net.zalledor.feature.manager.HeadHomeScreen
import net.zalledor.feature.manager.HeadRequestScreen
import net.zalledor.feature.manager.HeadRequestsScreen
import net.zalledor.feature.manager.HeadRosterScreen
import net.zalledor.feature.manager.JoinRequestsScreen
import net.zalledor.feature.manager.LiveRosterScreen
import net.zalledor.feature.manager.LocalWards
import net.zalledor.feature.manager.ManagerMoreScreen
import net.zalledor.feature.manager.ManagerRequestsScreen
import net.zalledor.feature.manager.ManagerRosterTab
import net.zalledor.feature.manager.PilotStatsScreen
import net.zalledor.feature.manager.PoliciesScreen
import net.zalledor.feature.manager.ReviewScreen
import net.zalledor.feature.manager.RosterSetupScreen
import net.zalledor.feature.manager.RulesScreen
import net.zalledor.feature.manager.StaffLeaveScreen
import net.zalledor.feature.manager.StaffingScreen
import net.zalledor.feature.manager.StoreReviewsScreen
import net.zalledor.feature.manager.TemporaryScreen
import net.zalledor.feature.manager.VersionsScreen
import net.zalledor.feature.manager.WardAttentionScreen
import net.zalledor.feature.manager.WithWard
import net.zalledor.feature.manager.WorkforceScreen
import net.zalledor.feature.messaging.ChatSearchScreen
import net.zalledor.feature.messaging.ConversationInfoScreen
import net.zalledor.feature.messaging.InboxChips
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.feature.messaging.InboxScreen
import net.zalledor.feature.messaging.StarredScreen
import net.zalledor.feature.messaging.ThreadScreen
import net.zalledor.feature.notifications.NotificationBell
import net.zalledor.feature.notifications.NotificationsScreen
import net.zalledor.feature.profile.CloseAccountScreen
import net.zalledor.feature.profile.ExportScreen
import net.zalledor.feature.profile.LegalScreen
import net.zalledor.feature.profile.ProfileScreen
import net.zalledor.feature.profile.SettingsHost
import net.zalledor.feature.profile.TicketScreen
import net.zalledor.feature.requests.AvailabilityScreen
import net.zalledor.feature.requests.LeaveDetailScreen
import net.zalledor.feature.requests.MyRequestsScreen
import net.zalledor.feature.requests.NewRequestScreen
import net.zalledor.feature.requests.OfferScreen
import net.zalledor.feature.requests.RequestsPane
import net.zalledor.feature.requests.SwapRequestScreen
import net.zalledor.feature.requests.SwapStatusScreen
import net.zalledor.feature.schedule.ScheduleScreen
import net.zalledor.feature.schedule.ShiftDetailScreen
import net.zalledor.feature.schedule.WardPersonScreen
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.Reports
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.home.HomeFeed
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.Generation
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.LiveRoster
import net.zalledor.shared.manager.ManagerShell
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.OverviewKind
import net.zalledor.shared.manager.Quality
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.Setup
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.Workforce
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.notifications.Links
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.PushArrivals
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.profile.Profile
import net.zalledor.shared.profile.Support
import net.zalledor.shared.requests.Availability
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.Requests
import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.Sharing
import net.zalledor.shared.schedule.WardRoster
import net.zalledor.shared.store.CoachMarks
import net.zalledor.shared.store.ReviewPrompt

/**
 * Draws the clinician or manager shell for principal. The top of stack picks the screen through
 * the `when` below, every navigation goes through open or openTab, and the holders are kept across
 * recompositions and rebuilt only when s changes.
 */
@Composable
fun SignedIn(app: ZalledorApplication, s: Strings, principal: Principal) {
    val session = app.session
    // When this is false, head nurses included, the person gets the clinician tabs and the
    // clinician branches of the `when`; the manager branches are still reached by route.
    val manager = ManagerShell.opens(principal)
    // Head nurses build their ward's roster; they keep the clinician shell with its head screens.
    val head = principal.can("schedule.generate")
    // The clinician tabs are the roots that stay themselves for a clinician (/leave is the inbox's).
    val tabs = Links.TAB_ROOTS.filter { Links.normalize(it, false) == it }
    val managerTabs = if (manager) ManagerShell.tabs(principal) else emptyList()
    // bar feeds the tab bar and is also the fallback target of both boundary screens. Its first
    // entry is the start route, so an empty list would make first() throw.
    val bar = if (manager) managerTabs else tabs
    // Remembered without a key, so a later change of bar neither resets the stack nor the selected
    // tab. The stack always starts as one route and grows by pushes.
    val stack = remember { mutableStateListOf(bar.first()) }
    val tab = remember { mutableStateOf(bar.first()) }
    val requestsTab = remember { mutableStateOf("") }
    // Holds the part= value of the head nurse's last /schedule route; empty means HeadRosterScreen
    // receives null for it.
    val rosterPart = remember { mutableStateOf("") }
    // Null until a ward is chosen; Team, Requests and Coverage then read the same id through
    // chooseWard.
    val rosterWard = remember { mutableStateOf<String?>(null) }
    // openRoute switches this to Requests when the route carries tab=requests; the inbox screens
    // also change it through their onPane and chip callbacks.
    val pane = remember { mutableStateOf(InboxPane.Chats) }
    val inboxFilter = remember { mutableStateOf(InboxFilter.Progress) }
    // The holders speak the app's language, so a switch of it builds them anew.
    val schedule = remember(s) { ScheduleFeed(session, s, app.store) }
    val log = remember(s) { NotificationLog(session, s) }
    val feed = remember(s) { HomeFeed(session, s) }
    val desk = remember(s) { HeadDesk(session, s) }
    val profile = remember(s) { Profile(session, s) }
    val account = remember(s) { Account(session, s) }
    val preferences = remember(s) { Preferences(session, s) }
    val support = remember(s) { Support(session, s, admin = false) }
    // The chat holder gets the coach marks read from the same device store, so a mark shown once
    // stays shown across restarts.
    val messaging = remember(s) { Messaging(session, s).also { it.coach = CoachMarks(app.store) } }
    val roster = remember(s) { HeadRoster(session, s) }
    val sharing = remember(s) { Sharing(session, s, app.store) }
    val pdf = remember(s) { RosterPdf(session, s) }
    val live = remember(s) { LiveRoster(session, s) }
    // Setup and Generation both take the one HeadRoster above, so they work on the same roster
    // state as the head roster screens.
    val setup = remember(s) { Setup(session, s, roster) }
    val temporary = remember(s) { Temporary(session, s) }
    val generation = remember(s) { Generation(session, s, roster) }
    val quality = remember(s) { Quality(session, s) }
    val review = remember(s) { Review(session, s) }
    val ward = remember(s) { WardRoster(session, s) }
    val requestForm = remember(s) { RequestForm(session, s) }
    val requests = remember(s) { Requests(session, s) }
    val swapFlow = remember(s) { SwapFlow(session, s) }
    val availability = remember(s) { Availability(session, s) }
    val headRequests = remember(s) { HeadRequests(session, s) }
    val oversight = remember(s) { Oversight(session, s) }
    val workforce = remember(s) { Workforce(session, s) }
    val staffing = remember(s) { Staffing(session, s) }
    val deputy = remember(s) { Deputy(session, s) }
    // One chosen ward: the overview's pick and every ward switcher set it, and Team, Requests and Coverage read it.
    val chooseWard = { id: String -> oversight.active = id; rosterWard.value = id }
    val scope = rememberCoroutineScope()
    // Keyed on schedule, which is itself keyed on s, so a language switch builds a new opener that
    // holds the new ScheduleFeed.
    val open = remember(schedule) {
        SignedInOpen14(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter)
    }
    // The inbox's requests pane, for InboxScreen's `requests` slot.
    val requestsPane: @Composable () -> Unit = { RequestsPane(requests, requestForm, s, inboxFilter, open) }
    // The same twelve state holders as open; this one is handed to the tab bar as its onTab.
    val openTab = remember(schedule) {
        SignedInOpener151(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter)
    }
    // The bell of every top bar, on the one log of /notifications: a screen takes it in its bell or actions slot.
    val bell: @Composable () -> Unit = { NotificationBell(log, s) { open("/notifications") } }
    ShellEffects(app, stack)
    // Keyed on open, so the collector restarts with each new opener and always opens links through
    // the current one.
    LaunchedEffect(open) {
        Push.pendingLink.filterNotNull().collect { link ->
            Push.pendingLink.value = null
            // Links.target gets both the shell kind and the role; a null result means the link has
            // no place in this shell and is dropped.
            Links.target(link, manager, principal.isManager)?.let(open)
        }
    }
    // map {} drops each tick's value, so the collector gets one Unit per push arrival, together
    // with the log and stack it was built with.
    LaunchedEffect(log) { PushArrivals.tick.map {}.collect(SignedInNotificationCollector(log, stack)) }
    // Pops the top route. It must only run while the stack holds more than one route, because an
    // empty stack makes stack.last() below throw.
    val back = { stack.removeAt(stack.lastIndex); Unit }
    BackHandler(stack.size > 1, back)
    val route = stack.last()
    val path = route.substringBefore('?')
    // Example: "/m/ward?dept=a1&period=p2" gives path "/m/ward", query ["dept=a1", "period=p2"]
    // and params dept to a1, period to p2. With no '?', both query and the params split hold one
    // empty string.
    val query = route.substringAfter('?', "").split('&')
    // A part without '=' maps to itself, because substringAfter returns the whole string when the
    // delimiter is missing: "x" becomes "x" to "x".
    val params = route.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
    Shell(s, bar, tab.value, openTab, stack) {
        // The first matching branch wins, so order matters. Head nurse branches stand before the
        // shared ones on the same path, and "/messages/starred", ".../search" and ".../info" stand
        // before the plain "/messages/" thread prefix.
        when {
            // The boundary's action opens the shell's start route, which as a tab root resets the
            // stack.
            path == "/forbidden" -> BoundaryScreen(s, forbidden = true, canGoBack = stack.size > 1, onBack = back) { open(bar.first()) }
            path == "/home" && head -> HeadHomeScreen(desk, s, bell, open)
            path == "/home" -> HomeScreen(feed, s, bell, open)
            path == "/m/staff-leave" -> StaffLeaveScreen(desk, s, back, open)
            // The push callback returns false when no token is known yet, since the let is skipped
            // and null != null. Back is offered only when the profile is not the only route.
            path == "/profile" || path == "/m/profile" -> ProfileScreen(
                profile, account, preferences, support, s, settingsHost(app), app.prefs,
                { Push.token.value?.let { session.registerPush(it) } != null }, open, back.takeIf { stack.size > 1 }, head,
            )
            path == "/profile/export" -> ExportScreen(preferences, s, back)
            path == "/profile/close" -> CloseAccountScreen(profile, s, back)
            // The ticket's chat holder is remembered inside this branch, so it lives only while a
            // ticket route is shown.
            path.startsWith("/support/tickets/") -> TicketScreen(support, remember(s) { Messaging(session, s) }, s, path.substringAfterLast('/'), back)
            path.startsWith("/legal/") -> LegalScreen(path.substringAfterLast('/'), s, open, back)
            // The head nurse's requests tab: her ward's queue under the inbox's chips.
            head && (path == "/inbox" || path == "/m/messages") && pane.value == InboxPane.Requests ->
                HeadRequestsScreen(headRequests, s, header = { InboxChips(messaging) { pane.value = it } }, open)
            // "/m/request/r1/x" splits into ["", "m", "request", "r1", "x"]: index 3 is the
            // request and index 4 the optional second part, else "".
            path.startsWith("/m/request/") ->
                HeadRequestScreen(headRequests, s, path.split('/')[3], path.split('/').getOrElse(4) { "" }, back, open)
            path == "/inbox" || path == "/messages" || path == "/m/messages" ->
                InboxScreen(messaging, pane = pane.value, onPane = { pane.value = it }, open, requestsPane)
            path == "/messages/starred" -> StarredScreen(messaging, back, open)
            // "/messages/c1/search" splits into ["", "messages", "c1", "search"], so index 2 is
            // the conversation id.
            path.startsWith("/messages/") && path.endsWith("/search") -> ChatSearchScreen(messaging, path.split('/')[2], back)
            path.startsWith("/messages/") && path.endsWith("/info") -> ConversationInfoScreen(messaging, path.split('/')[2], back, open)
            // Everything after "/messages/" is the conversation, e.g. "/messages/c1" gives "c1".
            path.startsWith("/messages/") -> ThreadScreen(messaging, path.removePrefix("/messages/"), back, open, jump = null)
            path == "/notifications" || path == "/m/notifications" -> NotificationsScreen(log, s, back, open)
            // For head nurses /schedule is the ward roster they build; others fall through to
            // ScheduleScreen further down.
            path == "/schedule" && head -> HeadRosterScreen(roster, s, sharing, pdf, rosterPart.value.ifEmpty { null }, null, open)
            path == "/m/roster/setup" -> RosterSetupScreen(setup, roster.dept, s, back)
            path == "/m/roster/rules" -> RulesScreen(roster, s, back)
            // "/m/roster/temporary?focus=t3&add=1" focuses t3 and opens the add form; without
            // focus= the focus is null.
            path == "/m/roster/temporary" ->
                TemporaryScreen(temporary, s, query.firstOrNull { it.startsWith("focus=") }?.substringAfter('='), "add=1" in query, back)
            // On completion the generate page is popped before the result route is opened, so the
            // result takes its place on the stack.
            path == "/m/generate" -> GenerateScreen(roster, generation, quality, s, back, open) {
                back()
                open(it)
            }
            path == "/m/roster" -> ManagerRosterTab(oversight, live, roster, sharing, pdf, s, rosterWard.value, chooseWard, open)
            // A ward's roster of a period: the head edits her own; another ward's (the manager's review) is read only.
            path == "/m/ward" && (params["dept"] ?: roster.dept) != null -> {
                // The branch condition has already checked that this value is non-null.
                val dept = (params["dept"] ?: roster.dept)!!
                // The roster is read-only exactly when the ward shown differs from roster.dept.
                LiveRosterScreen(live, roster, sharing, pdf, s, dept, params["period"], dept != roster.dept, back, open, s.get(K.scheduleTitle))
            }
            // "/m/schedule/s9/versions" gives s9 at index 3; the plain "/m/schedule/s9" goes to
            // the review below.
            path.startsWith("/m/schedule/") && path.endsWith("/versions") -> VersionsScreen(live, s, path.split('/')[3], back)
            path.startsWith("/m/schedule/") -> ReviewScreen(review, roster, s, path.split('/')[3], back, open, back)
            path == "/schedule" || path == "/ward" || path == "/m/my-schedule" ->
                ScheduleScreen(schedule, ward, s, pdf, sharing, onOpen = open, onBack = back.takeIf { stack.size > 1 })
            path.startsWith("/ward/person/") -> {
                // Read from the whole route, up to the next '&'. "name=A%20B" decodes as UTF-8 to
                // "A B"; a missing name gives "".
                val name = route.substringAfter("name=", "").substringBefore('&')
                WardPersonScreen(schedule, ward, s, path.substringAfterLast('/'), URLDecoder.decode(name, "UTF-8"), back)
            }
            path.startsWith("/schedule/shift/") -> ShiftDetailScreen(schedule, s, path.substringAfterLast('/'), back, open)
            // Each field comes from its query key; a key that is absent is passed as null.
            path == "/leave/new" -> NewRequestScreen(
                requestForm, s, params["kind"], params["type"], params["date"], params["assignment"], params["returned"], back, open,
            )
            path.startsWith("/swap/status/") -> SwapStatusScreen(requests, s, path.substringAfterLast('/'), back)
            // When the request is made, the swap page is popped and the status of the returned id
            // is pushed in its place.
            path.startsWith("/swap/") -> SwapRequestScreen(swapFlow, s, path.substringAfterLast('/'), null, null, back) {
                back()
                open("/swap/status/$it")
            }
            path.startsWith("/leave/detail/") -> LeaveDetailScreen(requests, s, path.substringAfterLast('/'), back, open)
            path.startsWith("/offer/") -> OfferScreen(requests, s, path.substringAfterLast('/'), back)
            path == "/availability" -> AvailabilityScreen(availability, s, back)
            // The state passed here is remembered in this branch only, so it starts empty each
            // time the route is entered.
            path == "/m/my-requests" -> MyRequestsScreen(requests, requestForm, s, remember { mutableStateOf("") }, back, open)
            (path == "/m/overview" || path == "/m/ward") && ManagerShell.overview(principal) == OverviewKind.Wards ->
                WardAttentionScreen(oversight, s, { NotificationBell(log, s) { open("/notifications") } }) { ward ->
                    chooseWard(ward)
                    open(if (manager) "/m/roster" else "/schedule")
                }
            // Back is offered on /m/executive only; /m/overview is a tab root.
            path == "/m/overview" || path == "/m/executive" -> ExecutiveScreen(oversight, s, back.takeIf { path != "/m/overview" })
            // Sign-out runs in this composable's scope, so it is cancelled if the shell leaves
            // composition.
            path == "/m/more" -> ManagerMoreScreen(principal, s, open) { scope.launch { signOutSession(session) } }
            path == "/m/workforce" -> WorkforceScreen(workforce, s, back, open)
            // This holder is remembered inside the branch, so leaving the route drops it and
            // coming back builds a new one; the same holds for the other in-branch holders.
            path == "/m/approvals" -> ApprovalsScreen(remember { Approvals(session, s) }, s, back)
            path == "/m/join-requests" -> JoinRequestsScreen(remember { JoinRequests(session, s) }, s, back)
            path == "/m/coverage" -> CoverageScreen(oversight, remember { Coverage(session, s) }, s, rosterWard.value, chooseWard, back.takeIf { stack.size > 1 })
            // WithWard hands over the chosen ward and the ward list. The list is provided to the
            // screens below through LocalWards, and the name is "" when the ward is not in it.
            path == "/m/requests" -> WithWard(oversight, s, s[K.wardRequests], rosterWard.value) { dept, wards ->
                CompositionLocalProvider(LocalWards provides (dept to wards)) {
                    ManagerRequestsScreen(oversight, headRequests, s, dept, wards.firstOrNull { it.id == dept }?.name.orEmpty(), open, chooseWard)
                }
            }
            // "/m/employee/e1" shows e1 and "/m/employee/e1/manage" its management page; index 3
            // is the id in both.
            path.startsWith("/m/employee/") && !path.endsWith("/manage") -> EmployeeScreen(workforce, s, path.split('/')[3], back, open)
            path.startsWith("/m/employee/") -> EmployeeManageScreen(remember { Manage(session, s) }, s, path.split('/')[3], back)
            path == "/m/policies" -> PoliciesScreen(s, workforce, roster.rules, roster, back)
            path == "/m/staffing" -> StaffingScreen(staffing, s, back)
            path == "/m/deputy" -> DeputyScreen(deputy, s, back)
            // Null for the ward, unlike Requests, so the audit does not follow the chosen ward.
            path == "/m/audit" -> WithWard(oversight, s, s[K.auditTitle], null) { _, wards ->
                NScreen(s[K.auditTitle], back, s[K.back]) { p -> AuditScreen(s, oversight, wards, Modifier.padding(p)) }
            }
            // The announcements are scoped to the ward oversight has active, which can be null.
            path == "/m/announcements" -> AnnouncementsScreen(remember { Announcements(session, s) }, s, oversight.active, back)
            else -> BoundaryScreen(s, forbidden = false, canGoBack = stack.size > 1, onBack = back) { open(bar.first()) }
        }
    }
}

/**
 * What the settings take from the app: its version and look, the language and look switches,
 * signing out, the base URL and the usage-data flag.
 */
@Composable
private fun settingsHost(app: ZalledorApplication): SettingsHost {
    // Sign-out from the settings runs in this scope. telemetryOn is a function, so each call reads
    // the current preference.
    val scope = rememberCoroutineScope()
    return SettingsHost(
        app.version, app.look, app::switchLanguage, app::switchLook, { scope.launch { signOutSession(app.session) } },
        app.session.api.baseUrl, telemetryOn = { app.prefs.telemetryOn },
    )
}

/**
 * Opens [target] in the clinician or manager shell: the route is rewritten for the shell and the
 * role (a route the person may not enter becomes /forbidden), its query sets the state its screen
 * reads, and it is pushed; a tab root selects its tab and starts the stack anew.
 */
internal fun openRoute(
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
    // Managers get the manager shell's mapping, everyone else Links.normalize. Either way the
    // result is checked below.
    val rewritten = if (manager) ManagerShell.route(principal, target) else Links.normalize(target, principal.isManager)
    // A route the principal may not enter is replaced, query included, by "/forbidden", and that
    // is what gets pushed.
    val route = if (ManagerShell.allowed(principal, rewritten)) rewritten else "/forbidden"
    val path = route.substringBefore('?')
    val query = route.substringAfter('?', "").split('&')
    // Asking the schedule for a swap pick has an effect only when a ScheduleFeed was passed.
    if (path == "/schedule" && "pick=swap" in query) schedule?.askPickSwap()
    // Set even when there is no part=, so a plain /schedule clears the part an earlier route
    // chose.
    if (path == "/schedule" && head) rosterPart.value = query.firstOrNull { it.startsWith("part=") }?.substringAfter('=').orEmpty()
    // Only switches to Requests; a route without tab=requests leaves the pane as it was.
    if ((path == "/inbox" || path == "/m/messages") && "tab=requests" in query) pane.value = InboxPane.Requests
    // Compared on the path, so "/inbox?tab=requests" still selects the inbox tab. The stack is
    // then cleared, and after the add it holds just that route.
    if (path in (if (manager) managerTabs else tabs)) {
        tab.value = path
        stack.clear()
    }
    stack.add(route)
}

/** [openRoute] under the name the tab callbacks use. */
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
) = openRoute(head, tabs, stack, manager, principal, managerTabs, schedule, tab, requestsTab, rosterPart, pane, inboxFilter, target)

/** The admin shell: the admin centre's tabs (Ops.tabs) over one screen per route. */
@Composable
fun AdminSignedIn(app: ZalledorApplication, s: Strings, principal: Principal) {
    val tabs = Ops.tabs(principal)
    val stack = remember { mutableStateListOf(tabs.first()) }
    val tab = remember { mutableStateOf(tabs.first()) }
    // Remembered without a key: the principal, stack and tabs captured at first composition are
    // the ones it uses.
    val open = remember { AdminSignedInOpener511(principal, stack, tabs, tab) }
    ShellEffects(app, stack)
    // Unlike the clinician shell, the link is not rewritten for a role; any link Links.isRoutable
    // accepts goes straight to open, where Ops.allowed still applies.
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
    // Here a part without '=' maps to "": "state=open&hospital" gives state to open and hospital
    // to "".
    val query = route.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val session = app.session
    val scope = rememberCoroutineScope()
    val ops = remember { Ops(session, s) }
    val accounts = remember { AdminAccounts(session, s) }
    val support = remember { Support(session, s, admin = true) }
    Shell(s, tabs, tab.value, open, stack) {
        when {
            path == "/admin/center" -> AdminCenterScreen(ops, s, { scope.launch { signOutSession(session) } }, open)
            path == "/admin/verifications" -> JoinRequestsScreen(remember { JoinRequests(session, s, forDepartment = false) }, s, back)
            // A missing state becomes "", while a missing hospital or department stays null.
            path == "/admin/accounts" -> AdminAccountsScreen(accounts, s, query["state"].orEmpty(), query["hospital"], query["department"]) {}
            path == "/admin/reports" -> AdminReportsScreen(remember { Reports(session, s) }, accounts, s) {}
            path == "/admin/broadcasts" -> AnnouncementsScreen(remember { Announcements(session, s) }, s, null, null)
            path.startsWith("/admin/hospitals/") -> AdminHospitalScreen(ops, s, path.substringAfterLast('/'), back, open)
            path == "/admin/health" -> AdminHealthScreen(ops, s, back)
            path == "/admin/activity" -> AdminActivityScreen(ops, s, back)
            path == "/admin/errors" -> AdminErrorsScreen(remember { Faults(session, s) }, s, back)
            path == "/admin/pilot-stats" -> PilotStatsScreen(remember { PilotStats(session, s) }, s, back)
            path == "/admin/store-reviews" -> StoreReviewsScreen(remember { StoreReviews(session, s) }, s, query["platform"], query["stars"], back)
            path == "/admin/support" -> AdminSupportScreen(support, s, back, open)
            path.startsWith("/admin/support/") -> TicketScreen(support, remember { Messaging(session, s) }, s, path.substringAfterLast('/'), back)
            // The admin start route is tabs.first(), so Ops.tabs must return at least one tab or
            // the first() calls above throw.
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
    // No rewriting, only the guard: a route Ops.allowed refuses is pushed as "/forbidden".
    val route = if (Ops.allowed(principal, tab)) tab else "/forbidden"
    val path = route.substringBefore('?')
    // As in openRoute, a tab root becomes the only route on the stack and selects its tab.
    if (path in tabs) {
        tabState.value = path
        stack.clear()
    }
    stack.add(route)
}

/** What both shells run: push registration, the account's telemetry consent and telemetry's screen, the review prompt. */
@Composable
private fun ShellEffects(app: ZalledorApplication, stack: SnapshotStateList<String>) {
    val session = app.session
    // Null when the context is not an Activity; the review prompt receives it as is.
    val activity = LocalContext.current as? Activity
    LaunchedEffect(Unit) {
        // Push.token is a StateFlow, so only a changed, non-null token triggers another
        // registration.
        Push.token.filterNotNull().collect { SignedInRegisterPush6_1_1(session, it).invoke(this) }
    }
    // Runs once each time a shell enters composition.
    LaunchedEffect(Unit) { app.telemetry.syncConsent() }
    // Keyed on the top route, so each change of it is reported once; pushing a route equal to the
    // current top does not report again.
    LaunchedEffect(stack.lastOrNull()) { stack.lastOrNull()?.let(app.telemetry::screen) }
    LaunchedEffect(Unit) {
        // Built once per shell entry with the platform name and the installed version.
        SignedInReviewPrompt7_1_1(ReviewPrompt(session, app.store, "android", app.version), activity).invoke(this)
    }
}

/**
 * The tab bar of [tabs] under the [content] of the current route. What a screen keeps with
 * rememberSaveable is kept per place in the [stack], so going back finds the screen as it was left.
 */
@Composable
private fun Shell(s: Strings, tabs: List<String>, selected: String, onTab: (String) -> Unit, stack: List<String>, content: @Composable () -> Unit) {
    // Saved state is keyed by depth and route. For ["/home", "/messages/c1"] the key is "1
    // /messages/c1", and going back restores "0 /home" as it was left. The same route at two
    // depths keeps two separate states.
    val saved = rememberSaveableStateHolder()
    Scaffold(
        bottomBar = {
            NavigationBar(Modifier.toastFloor()) {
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
    ) { padding -> Box(Modifier.padding(padding)) { saved.SaveableStateProvider("${stack.lastIndex} ${stack.last()}", content) } }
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
