/*
 * The head's roster hub, as far as the setup, generation and rule readers use it: the ward's
 * roster-setup document and the schedule of the next period, created on first need. The companion
 * turns a fix target of the generation analysis into its label and route, and keeps only routes of
 * the manager screens.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** The head's roster of one ward. */
class HeadRoster(private val session: Session, private val s: Strings) {
    /** The ward's setup for the next period. */
    suspend fun setup(dept: String): RosterSetup =
        RosterSetup(session.api.get("/departments/$dept/roster-setup") as JsonObject, s)

    /**
     * The id of the next period's schedule; a period with none yet gets one. The server refuses
     * a period that overlaps another with SCHEDULE_PERIOD_OVERLAP.
     */
    suspend fun scheduleFor(dept: String, next: NextRoster): String =
        next.scheduleId ?: ((session.api.post(
            "/schedules",
            buildJsonObject {
                put("department_id", dept)
                put("period_start", next.start)
            },
        ) as JsonObject).t("id") ?: "")

    companion object {
        /** The screen that mends a fix target; the setup page for the rest. */
        fun fixRoute(target: String): String = when (target) {
            "rules" -> "/m/roster/rules"
            "temporary" -> "/m/roster/temporary"
            "team" -> "/m/workforce"
            "coverage" -> "/m/staffing"
            else -> "/m/roster/setup"
        }

        fun fixLabel(s: Strings, target: String): String = s.get(
            when (target) {
                "coverage" -> K.rosterFixCoverage
                "shifts" -> K.rosterFixShifts
                "team" -> K.rosterFixTeam
                "temporary" -> K.rosterFixTemporary
                else -> K.rosterFixRules
            },
        )

        /** [route] when it is a manager screen the head can be sent to; null otherwise. */
        fun openable(route: String?): String? = route?.takeIf { it.startsWith("/m/") }
    }
}
