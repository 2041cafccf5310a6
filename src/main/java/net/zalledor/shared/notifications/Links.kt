/*
 * Resolves deep-link paths into in-app routes according to the user's role and the shell that is
 * showing. `target` first gates a link through `isRoutable`, then either swaps it for its
 * manager-shell twin or, in the clinician shell, sends non-managers away from the ward view.
 * `normalize` rewrites a route by role alone, independently of `target`. Both lookup tables are
 * read-only, so the functions keep no state between calls.
 */
package net.zalledor.shared.notifications

/**
 * Deep-link resolution and gating for the shell's tab model.
 *
 * The client only needs to:
 *  1. answer "is this tab root?"
 *  2. answer "is this link a target we allow tapping into?"
 *  3. hop a deep link to the equivalent route on the current shell.
 */
object Links {

    /** Tab root paths. */
    val TAB_ROOTS: Set<String> = setOf(
        "/home",
        "/schedule",
        "/leave",
        "/inbox",
        "/profile",
        // Manager-only roots
        "/m/requests",
        "/m/coverage",
        "/m/overview",
    )

    /**
     * Whether a deep link points at a destination the client honours.
     * Only tab roots are matched with the query string stripped.
     */
    fun isRoutable(path: String): Boolean {
        // For example, "/home?tab=1" reduces to "/home" and matches a root, while "/ward?day=2"
        // fails, because the checks after the root check compare the full path.
        val base = path.substringBefore('?')
        return base in TAB_ROOTS ||
            path == "/availability" ||
            path == "/ward" ||
            path == "/inbox" ||
            path == "/notifications" ||
            path == "/leave/new" ||
            path.startsWith("/swap/") ||
            path.startsWith("/messages/") ||
            path.startsWith("/offer/") ||
            path.startsWith("/schedule/shift/") ||
            path.startsWith("/m/schedule/") ||
            path.startsWith("/m/request/") ||
            path == "/onboarding/status" ||
            path == "/admin/verifications" ||
            path == "/admin/reports" ||
            path == "/admin/support" ||
            path.startsWith("/support/tickets/") ||
            path == "/profile/export" ||
            path == "/m/join-requests" ||
            path == "/m/roster/temporary"
    }

    /**
     * Reconcile a deep link with the current shell. Returns the
     * destination to push (which may equal [link]), or `null` when the
     * link is missing or not routable.
     */
    fun target(link: String?, inManagerShell: Boolean, isManager: Boolean): String? {
        // Unroutable links stop here, before any rewriting.
        if (link == null || !isRoutable(link)) return null
        val base = link.substringBefore('?')
        // In the manager shell `isManager` is not consulted.
        return if (inManagerShell) {
            // The lookup is keyed by the base path, so a twin drops the query. For example,
            // "/schedule?day=2" becomes "/m/my-schedule", while links without a twin keep their
            // query.
            MANAGER_TWINS[base] ?: link
        } else {
            // Non-managers have no ward view; send them to their schedule.
            if (base == "/ward" && !isManager) "/schedule" else link
        }
    }

    /**
     * Rewrite a route for the user's role; non-managers are kept out of
     * `/m/` routes.
     */
    fun normalize(route: String, isManager: Boolean): String {
        val base = route.substringBefore('?')
        // The match is on the base path, so "/leave?x=1" becomes "/m/my-requests" with its query
        // dropped, while the `/m/` check uses the full route.
        return when (base) {
            "/leave" -> if (isManager) "/m/my-requests" else "/inbox?tab=requests"
            "/ward" -> if (isManager) route else "/schedule"
            "/messages" -> if (isManager) route else "/inbox"
            else -> if (!isManager && route.startsWith("/m/")) "/forbidden" else route
        }
    }

    /**
     * A destination is a tab root when its path, without the query
     * string, matches a known root.
     */
    fun isTabRoot(route: String): Boolean {
        // For example, "/m/requests?id=3" counts as a tab root.
        return route.substringBefore('?') in TAB_ROOTS
    }

    /** Manager-shell twin of clinician routes. */
    private val MANAGER_TWINS: Map<String, String> = mapOf(
        "/schedule" to "/m/my-schedule",
        "/ward" to "/m/roster",
        "/leave" to "/m/my-requests",
        "/notifications" to "/m/notifications",
    )
}
