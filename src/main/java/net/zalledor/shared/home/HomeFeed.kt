/*
 * The nurse's Home as one read model. view() fetches its zones side by side through the attempt*
 * extensions, so one zone that fails carries its own error and leaves the others standing; the
 * builders below turn the decoded answers into HomeView's cards and rows. The shift team's doors
 * (its group chat, whether the caller may write the handover, the handover written so far) are
 * kept from the last read for the handover sheet, which saveHandover posts.
 */
package net.zalledor.shared.home

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/** Codes mapped to their translation keys. */
private val CODE_KEYS: Map<String, K> = mapOf(
    "M" to K.codeM,
    "E" to K.codeE,
    "N" to K.codeN,
    "O" to K.codeO,
    "NO" to K.codeNO,
    "AL" to K.codeAL,
    "SL" to K.codeSL,
    "ML" to K.codeML,
    "CE" to K.codeCE,
    "COV" to K.codeCOV,
    "EL" to K.codeEL,
    "TL" to K.codeTL,
    "COMP" to K.codeCOMP,
)

/** The nurse's Home: its zones are fetched by the attempt* extensions, each on its own. */
class HomeFeed(private val session: Session, private val s: Strings) {
    /** The team's doors as the last [view] read them; null before that, or with no shift ahead. */
    internal var doors: ShiftDoors? = null
        private set

    /** The ward whose duty the caller may see. */
    val dept: String? get() = session.current.principal?.departmentFor("schedule.view")

    private val me: String? get() = session.current.principal?.employeeId

    /** The shift group's conversation, when the team has one. */
    val groupRoute: String? get() = doors?.groupId?.let { "/messages/$it" }

    /** Whether the caller leads the team's shift, and so may write its handover. */
    val canWriteHandover: Boolean get() = doors?.canWrite == true

    /** The handover written for the team's shift so far, to start the sheet from. */
    val handoverOut: String? get() = doors?.handoverOut

    /** Every zone, read side by side; without a ward the whole of Home is forbidden. */
    suspend fun view(): HomeView = coroutineScope {
        val api = session.api
        val ward = dept ?: return@coroutineScope HomeView(forbidden = true)
        val next = async { attemptNextShift(api) }
        val duty = async { attemptOnDuty(api, ward) }
        val team = async { attemptShiftTeam(api) }
        val changes = async { attemptScheduleChanges(api) }
        val urgent = async { attemptUrgentItems(api) }
        val myTeam = team.await().getOrNull()
        doors = myTeam?.let { ShiftDoors(it.conversationId, it.iAmInCharge, it.handoverOut?.body?.ifEmpty { null }) }
        val onDuty = duty.await().getOrNull()
        val rows = urgent.await().getOrNull().orEmpty().mapNotNull(::row)
        val changed = changes.await().getOrNull()?.let(::changedRow)
        val nextShift = next.await().getOrNull()?.shift?.let { shiftCard(it, myTeam) }
        val view = HomeView(
            now = onDuty?.now?.let(::dutyCard),
            next = onDuty?.next?.let(::dutyCard),
            dutyError = duty.await().exceptionOrNull()?.let { failureText(it, s) },
            showForYou = changed != null || rows.isNotEmpty(),
            nextShift = nextShift,
            nextShiftError = next.await().exceptionOrNull()?.let { failureText(it, s) },
            changed = changed,
            changesError = changes.await().exceptionOrNull()?.let { failureText(it, s) },
            rows = rows,
            urgentError = urgent.await().exceptionOrNull()?.let { failureText(it, s) },
            team = myTeam?.let { dutyCard(DutySide(it.shift, staff = it.staff)) },
            teamError = team.await().exceptionOrNull()?.let { failureText(it, s) },
        )
        // Wholly empty only when every zone answered and none had anything.
        view.copy(nothing = listOf(view.now, view.next, view.nextShift, view.changed, view.team).all { it == null } &&
            rows.isEmpty() && listOf(view.dutyError, view.nextShiftError, view.changesError, view.urgentError, view.teamError).all { it == null })
    }

    /** The shift's code as its name ("N" reads "Night"); unknown codes stay as they are. */
    fun codeLabel(code: String): String = CODE_KEYS[code]?.let { s[it] } ?: code

    /** A person's photo as a full link: a relative path is read from the API's host. */
    fun personUrl(url: String?): String? =
        url?.ifEmpty { null }?.let { if (it.startsWith("http")) it else session.api.baseUrl + it }

    /**
     * Saves the handover for the caller's shift. The server checks that the caller leads it and
     * that the note is not empty; its refusal comes back as the toast.
     */
    suspend fun saveHandover(text: String): Answer = try {
        session.api.put("/employees/me/shift-team/handover", buildJsonObject { put("body", text.trim()) })
        Answer(true, null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, failureText(e, s), forbidden = e is Failure.Forbidden)
    }

    private fun shiftTime(shift: Shift): String? =
        if (shift.startTime != null && shift.endTime != null) Format.shiftTime(shift.startTime, shift.endTime, shift.isOvernight, s) else null

    /** The next shift; it carries the lead mark when the team read says the caller leads it. */
    private fun shiftCard(shift: Shift, team: ShiftTeam?): ShiftCard = ShiftCard(
        code = shift.code,
        title = Format.dotLine(listOf(codeLabel(shift.code), Format.dateIso(shift.date, s))),
        time = shiftTime(shift),
        leadMark = if (team?.iAmInCharge == true && team.shift == shift) s[K.shiftTeamLead] else null,
        route = "/schedule",
    )

    /** One duty side: its leads first, then the rest, each marked when it is the caller. */
    private fun dutyCard(side: DutySide): DutyCard {
        val people = (listOfNotNull(side.inCharge, side.secondInCharge) + side.staff).distinctBy { it.employeeId }
        return DutyCard(
            code = side.shift.code,
            time = Format.dotLine(listOf(Format.dateIso(side.shift.date, s), shiftTime(side.shift))),
            people = people.map { p ->
                val lead = p.isInCharge || p.employeeId == side.inCharge?.employeeId
                val second = p.isSecondInCharge || p.employeeId == side.secondInCharge?.employeeId
                PersonLine(
                    name = Format.localizedName(if (s.isArabic) p.nameAr else p.nameEn, p.nameEn, p.nameAr).orEmpty(),
                    detail = Format.dotLine(listOf(
                        if (p.employeeId == me) s[K.rosterYou] else null,
                        if (lead) s[K.shiftTeamLead] else null,
                        if (second) s[K.secondInCharge] else null,
                    )).ifEmpty { null },
                    isMe = p.employeeId == me,
                    photo = personUrl(p.photoUrl),
                    lead = lead,
                )
            },
        )
    }

    /** The changed-schedule row: one change names its kind, several read as many. */
    private fun changedRow(c: ScheduleChanges): HomeRow? {
        if (!c.changed || c.changes.isEmpty()) return null
        val title = if (c.changes.size > 1) s[K.homeSchedMany] else when (c.changes.first().kind) {
            "ADDED" -> s[K.homeSchedAdded]
            "REMOVED" -> s[K.homeSchedRemoved]
            else -> s[K.homeSchedUpdated]
        }
        val days = c.changes.mapNotNull { it.date }.distinct().sorted().map { Format.dateIso(it, s) }
        return HomeRow("changes", RowIcon.Roster, title, Format.dotLine(days), false, null, "/schedule")
    }

    /** One urgent item as a row; a kind this build does not know is left out. */
    private fun row(u: UrgentItem): HomeRow? {
        val key = "${u.kind}-${u.id ?: u.offerId}"
        return when (u.kind) {
            "COVER_OFFER" -> HomeRow(
                key, RowIcon.Coverage, s[K.offerTitle],
                Format.dotLine(listOf(u.shiftCode?.let(::codeLabel), Format.dateIso(u.shiftDate, s),
                    if (u.startTime != null && u.endTime != null) Format.shiftTime(u.startTime, u.endTime, u.isOvernight, s) else null)),
                true, stamp(u.expiresAt), "/offer/${u.offerId ?: u.id}",
            )
            "SWAP_REQUEST" -> HomeRow(
                key, RowIcon.Swap, s[K.nurseHomeSwapForYou],
                Format.dotLine(listOf(name(u.requesterNameAr, u.requesterNameEn), Format.dateIso(u.shiftDate, s))),
                true, u.decideBy?.let { Format.dateIso(it, s) }, "/swap/status/${u.id}",
            )
            "DECISION" -> {
                val title = when ("${u.requestKind}:${u.outcome}") {
                    "LEAVE:APPROVED" -> K.nurseHomeLeaveApproved
                    "LEAVE:REJECTED" -> K.nurseHomeLeaveRejected
                    "LEAVE:RETURNED" -> K.nurseHomeLeaveReturned
                    "SWAP:APPROVED" -> K.nurseHomeSwapApproved
                    "SWAP:REJECTED" -> K.nurseHomeSwapRejected
                    "SWAP:DECLINED" -> K.nurseHomeSwapDeclined
                    "ROSTER:APPROVED" -> K.nurseHomeRosterApproved
                    "ROSTER:REJECTED" -> K.nurseHomeRosterRejected
                    else -> return null
                }
                val (icon, route) = when (u.requestKind) {
                    "LEAVE" -> RowIcon.Leave to "/leave/detail/${u.id}"
                    "SWAP" -> RowIcon.Swap to "/swap/status/${u.id}"
                    else -> RowIcon.Requests to "/inbox?tab=requests"
                }
                HomeRow(
                    key, icon, s[title],
                    Format.dotLine(listOf(name(u.leaveTypeNameAr, u.leaveTypeNameEn),
                        if (u.dateFrom != null) Format.dateRangeIso(u.dateFrom, u.dateTo ?: u.dateFrom, s) else Format.dateIso(u.shiftDate, s))),
                    u.outcome == "RETURNED", stamp(u.returnedAt ?: u.decidedAt), route,
                )
            }
            else -> null
        }
    }

    private fun name(ar: String?, en: String?): String? = Format.localizedName(if (s.isArabic) ar else en, en, ar)

    private fun stamp(iso: String?): String? = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Format.stamp(it, s) }
}
