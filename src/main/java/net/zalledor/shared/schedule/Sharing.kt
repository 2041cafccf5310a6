/*
 * Sharing a schedule outside the app: a calendar file of one's own shifts or a ward's, a
 * spreadsheet of a published ward roster, and share links that let someone without the app read a
 * schedule until the link expires or is revoked. Every action answers a ShareStep for the share
 * sheet (a file, a text, a notice or an error, never a throw); the links made on this device are
 * kept per subject, newest first, for the sheet's list, in the device's store for the person who
 * made them (so they outlast a restart).
 */
package net.zalledor.shared.schedule

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.home.homeJson
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.SecureStore
import java.util.concurrent.CancellationException

class Sharing(private val session: Session, private val s: Strings, private val store: SecureStore? = null) {
    private val storeKey: String get() = "share_links.${session.current.principal?.employeeId}"

    // The links made here, by ShareSubject.key.
    private val made: MutableMap<String, List<ShareLink>> by lazy {
        store?.read(storeKey)?.let { runCatching { homeJson.decodeFromString<Map<String, List<ShareLink>>>(it) }.getOrNull() }.orEmpty().toMutableMap()
    }

    private fun keep() = store?.write(storeKey, homeJson.encodeToString(made.toMap()))

    /** Shown when the phone could not take the file or text. */
    val platformError: String get() = s.get(K.exportSaveFailed)

    fun line(key: K): String = s.get(key)

    fun title(subject: ShareSubject): String = s.get(if (subject.isDepartment) K.shareDepartmentTitle else K.shareTitle)

    fun linkWhat(subject: ShareSubject): String =
        s.get(if (subject.isDepartment) K.shareLinkWhatDepartment else K.shareLinkWhatMine)

    /** The ward whose roster the PDF reads; null (no PDF) when the caller sees no ward. */
    fun pdfWard(subject: ShareSubject): String? =
        subject.departmentId ?: session.current.principal?.departmentFor("schedule.view")

    fun pdfAction(subject: ShareSubject): String = s.get(if (subject.isDepartment) K.pdfWhole else K.pdfMine)

    /** Own shifts may be shared by anyone on a roster; a ward's only by who publishes it. */
    fun mayMint(subject: ShareSubject): Boolean {
        val p = session.current.principal ?: return false
        return if (subject.isDepartment) p.departmentFor("schedule.publish") == subject.departmentId else p.employeeId != null
    }

    fun links(subject: ShareSubject): List<ShareLink> = made[subject.key].orEmpty()

    fun expired(link: ShareLink): Boolean = Instant.parse(link.expiresAt) <= Clock.System.now()

    fun state(link: ShareLink): String = s.get(if (expired(link)) K.shareLinkExpiredState else K.shareLinkActive)

    fun stamp(link: ShareLink): String = Format.stamp(Instant.parse(link.expiresAt), s)

    suspend fun calendarFile(subject: ShareSubject): ShareStep = step {
        val path = if (subject.isDepartment) "/departments/${subject.departmentId}/schedule.ics" else "/employees/me/schedule.ics"
        ShareStep(file = SharedFile(session.api.getBytes(path), "${fileStem(subject)}.ics", "text/calendar", title(subject)))
    }

    suspend fun spreadsheet(subject: ShareSubject): ShareStep = step {
        val bytes = session.api.getBytes("/schedules/${subject.scheduleId}/export.csv")
        ShareStep(file = SharedFile(bytes, "${fileStem(subject)}.csv", "text/csv", title(subject)))
    }

    /** A new link, handed on as text; it joins the subject's list. */
    suspend fun createLink(subject: ShareSubject): ShareStep = step {
        val json = session.api.post("/share-links", buildJsonObject { put("subject", subject.key) }) as JsonObject
        val link = homeJson.decodeFromJsonElement<ShareLink>(json)
        made[subject.key] = listOf(link) + links(subject)
        keep()
        ShareStep(text = text(json, "url"), subject = title(subject))
    }

    /** Ends a link now; the list keeps it, expired. */
    suspend fun revoke(link: ShareLink): ShareStep = step {
        val ended = homeJson.decodeFromJsonElement<ShareLink>(session.api.post("/share-links/${link.id}/revoke"))
        made[ended.subject] = made[ended.subject].orEmpty().map { if (it.id == ended.id) ended else it }
        keep()
        ShareStep(notice = s.get(K.shareLinkRevoked))
    }

    private fun fileStem(subject: ShareSubject): String =
        listOfNotNull("roster", subject.departmentId, subject.scheduleId).joinToString("-")

    // Any failure becomes the step's error, in the app's words.
    private suspend fun step(block: suspend () -> ShareStep): ShareStep = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        ShareStep(error = failureText(e, s))
    }
}
