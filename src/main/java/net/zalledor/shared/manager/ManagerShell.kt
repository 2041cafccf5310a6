/*
 * Works out, from a Principal's permissions, which manager routes a person may enter, which tabs
 * and menu entries they see, and where they land. ROUTE_PERMISSIONS is the one shared table.
 * allowed reads it, and both tabs and route go through allowed, so editing an entry changes the
 * guard, the tab bar and the redirects together. tools and own test permissions directly, and each
 * check matches the table entry for the route it opens. Nothing is stored between calls, so every
 * function depends only on the Principal it is given.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.auth.Principal
import net.zalledor.shared.l10n.K

/**
 * The manager shell's structure.
 *
 * Each screen carries the permissions that reach it, and the shell shows a person
 * only what they can actually do. The menu, the tab bar and the route guard all
 * read the same declarations.
 */
object ManagerShell {
    /** The permission that reaches each manager route. Absent routes are open to all. */
    val ROUTE_PERMISSIONS = mapOf(
        "/ward" to listOf("schedule.view"),
        "/messages" to listOf("message.view"),
        "/messages/starred" to listOf("message.view"),
        "/m/messages" to listOf("message.view"),
        "/m/roster" to listOf("schedule.view"),
        "/m/generate" to listOf("schedule.generate"),
        "/m/roster/setup" to listOf("schedule.generate"),
        "/m/roster/rules" to listOf("policy.view"),
        "/m/roster/temporary" to listOf("schedule.generate"),
        "/m/requests" to listOf("leave.approve", "leave.review", "swap.approve"),
        "/m/coverage" to listOf("coverage.view"),
        "/m/workforce" to listOf("employee.view"),
        "/m/deputy" to listOf("schedule.generate"),
        "/m/staff-leave" to listOf("leave.review"),
        "/m/approvals" to listOf("registration.approve"),
        "/m/join-requests" to listOf("verification.review_department"),
        "/m/policies" to listOf("policy.view"),
        "/m/staffing" to listOf("staffing_requirement.view"),
        "/m/executive" to listOf("analytics.view_hospital"),
        "/m/audit" to listOf("audit.view"),
        "/m/announcements" to listOf("notification.send_hospital", "notification.send_department"),
        "/m/my-schedule" to listOf("leave.request"),
        "/m/my-requests" to listOf("leave.request"),
    )

    /**
     * May this person enter [route]? Routes with no entry here are open to everyone;
     * a route with an entry needs a person holding any one of its permissions.
     */
    fun allowed(p: Principal?, route: String): Boolean {
        // The query is cut off before the lookup, so "/m/roster?week=2" is guarded like
        // "/m/roster". The match is exact, so a path missing from the table is open.
        val needed = ROUTE_PERMISSIONS[route.substringBefore('?')] ?: return true
        // A null principal can still enter open routes through the line above, but it is refused
        // every guarded one.
        return p != null && needed.any { p.can(it) }
    }

    /**
     * Does this person open the manager shell? Only a manager who can neither
     * generate schedules nor review verifications does.
     */
    fun opens(p: Principal): Boolean = p.isManager &&
        !p.can("schedule.generate") && !p.can("verification.review")

    /**
     * Someone who approves registrations but neither generates schedules nor
     * reads department or hospital analytics.
     */
    fun administersWithoutAWard(p: Principal): Boolean =
        p.can("registration.approve") && !p.can("schedule.generate") &&
            !p.can("analytics.view_department") && !p.can("analytics.view_hospital")

    /** The overview this person arrives at, from the powers they actually hold. */
    fun overview(p: Principal): OverviewKind {
        // Department analytics wins first. administersWithoutAWard already excludes that
        // permission, so the two checks never overlap.
        if (p.can("analytics.view_department")) return OverviewKind.Wards
        if (administersWithoutAWard(p)) return OverviewKind.Approvals
        // Everyone else lands on Executive, whether or not they hold hospital analytics.
        return OverviewKind.Executive
    }

    /** The bottom tabs this person sees, in a fixed order, holding only their tabs. */
    fun tabs(p: Principal): List<String> {
        // Coverage gives way to messages when the person can read messages.
        val messagesPrimary = allowed(p, "/m/messages")
        // "/m/overview" and "/m/more" have no table entry, so they always survive the filter.
        // "/m/more" is therefore always last, which is the tab owner falls back to. Example: with
        // message.view and coverage.view the person gets messages and not coverage; with
        // coverage.view alone they get coverage.
        return listOf("/m/overview", "/m/roster", "/m/requests", "/m/messages", "/m/coverage", "/m/more")
            .filter { allowed(p, it) && (!messagesPrimary || it != "/m/coverage") }
    }

    /** Which tab owns [route]: the route itself if it is a tab, else the last tab. */
    fun owner(tabs: List<String>, route: String): String =
        if (route in tabs) route else tabs.last()

    /** Where a manager lands, mapping carried-over routes to their shell equivalents. */
    fun route(p: Principal, target: String): String {
        // Matching ignores the query. A mapped route drops it, so "/home?x=1" gives "/m/overview",
        // while an unmapped target is returned with its query intact.
        val r = when (target.substringBefore('?')) {
            "/home" -> "/m/overview"
            "/ward" -> "/m/roster"
            "/schedule" -> "/m/my-schedule"
            "/inbox" -> if (allowed(p, "/m/messages")) "/m/messages" else "/m/my-requests"
            "/leave" -> "/m/my-requests"
            "/notifications" -> "/m/notifications"
            "/profile" -> "/m/more"
            else -> target
        }
        // Give back only routes the person can reach; guarded ones they cannot reach are forbidden.
        val path = r.substringBefore('?')
        // Because allowed is true for routes with no entry, either clause holds only for a guarded
        // path the person lacks. Example: "/ward" without schedule.view maps to "/m/roster", which
        // needs it, so the result is "/forbidden". "/inbox" without message.view maps to
        // "/m/my-requests", which is forbidden too unless the person holds leave.request.
        return if (path.startsWith("/m/") && !allowed(p, path) || ROUTE_PERMISSIONS.containsKey(path) && !allowed(p, path)) "/forbidden" else r
    }

    /** The manager's tools, each shown only to those who can use it. */
    fun tools(p: Principal): List<MenuEntry> = buildList {
        // Entries are added in a fixed order, and that order is the menu order. Each test repeats
        // the permission the guard asks of that route, so a shown tool is never refused.
        if (p.can("registration.approve")) add(MenuEntry("approvals", K.approvalsTitle, "/m/approvals"))
        if (p.can("employee.view")) add(MenuEntry("workforce", K.workforceTitle, "/m/workforce"))
        if (p.can("policy.view")) add(MenuEntry("policies", K.policiesTitle, "/m/policies"))
        if (p.can("staffing_requirement.view")) add(MenuEntry("staffing", K.staffingTitle, "/m/staffing"))
        if (p.can("analytics.view_hospital")) add(MenuEntry("analytics", K.executiveTitle, "/m/executive"))
        if (p.can("audit.view")) add(MenuEntry("audit", K.auditTitle, "/m/audit"))
        // Either sending permission is enough, as it is for the route's two-entry list in the
        // table.
        if (p.can("notification.send_hospital") || p.can("notification.send_department")) {
            add(MenuEntry("send", K.announcementsTitle, "/m/announcements"))
        }
    }

    /**
     * What this person owns: their alerts, their own roster, their own requests.
     * This is kept apart from [tools].
     */
    fun own(p: Principal): List<MenuEntry> = buildList {
        // Alerts belong to anyone with an employee record.
        if (p.employeeId != null) add(MenuEntry("alerts", K.notificationsTitle, "/m/notifications"))
        // Only a manager who can request leave has a roster of their own or
        // requests of their own.
        if (p.can("leave.request")) {
            // Both entries need leave.request, the same permission the table asks of these two
            // routes. "/m/notifications" has no table entry, so the guard lets anyone in, even
            // though the menu only offers it to people with an employee record.
            add(MenuEntry("roster", K.myScheduleTitle, "/m/my-schedule"))
            add(MenuEntry("leave", K.myRequestsTitle, "/m/my-requests"))
        }
    }
}
