/*
 * Turns the admin moderation report queue into display-ready rows, detail views and decision
 * outcomes. page fetches one page of open or closed reports, caches each raw report by id, and
 * maps it to a ReportRow with a localised reason, subject, reporter, place/time line and tone.
 * open builds a ReportView only from that cache, so it should follow a page call that loaded the
 * id. evidence fetches a single report again for its files. dismiss, resolve and removeMessage all
 * post through decide, which turns success or failure into an Answer.
 */
package net.zalledor.shared.admin

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.failureMessage
import net.zalledor.shared.manager.i
import net.zalledor.shared.manager.name
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.on
import net.zalledor.shared.manager.rows
import net.zalledor.shared.manager.t
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.Tone

/** Moderation reports for admins, over the `/admin/reports` queue. */
class Reports(private val session: Session, private val s: Strings) {
  // Raw report objects from the last queue fetch, keyed by report id. The detail in [open] is built from
  // these instead of being re-fetched.
  private val raw = mutableMapOf<String, JsonObject>()

  /**
   * Read from session on each access rather than captured once at construction.
   */
  private val api: ApiClient get() = session.api

  /** The open/closed choices with their labels. */
  val statuses: List<Pair<Boolean, String>>
    get() = listOf(false to s.get(K.opsRepOpen), true to s.get(K.opsRepClosed))

  /**
   * Open and closed queues get different empty-state titles; only the open queue also gets a body
   * line, from emptyBody.
   */
  fun emptyTitle(closed: Boolean): String =
    s.get(if (closed) K.opsRepClosedEmpty else K.opsRepEmpty)

  fun emptyBody(closed: Boolean): String? =
    if (closed) null else s.get(K.opsRepEmptyBody)

  /** The reason a report gives, localised. */
  fun reason(code: String?): String = s.get(
    when (code) {
      "harassment" -> K.opsRepHarassment
      "self_harm" -> K.reportReasonSelfHarm
      "hate_speech" -> K.reportReasonHateSpeech
      "nudity" -> K.reportReasonNudity
      "misinformation" -> K.reportReasonMisinformation
      "spam" -> K.opsRepSpam
      "impersonation" -> K.reportReasonImpersonation
      "inappropriate" -> K.opsRepInappropriate
      "intellectual_property" -> K.reportReasonIntellectualProperty
      "violence" -> K.reportReasonViolence
      else -> K.opsRepOther
    },
  )

  /** Formats an ISO-8601 timestamp in the active language, or null if it isn't a parseable instant. */
  private fun stamp(iso: String?): String? {
    // A null input and a malformed string both end up null because runCatching swallows the parse
    // exception, so one bad created_at never fails a whole page.
    val instant = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
    return instant?.let { Format.stamp(it, s) }
  }

  /** The nested person's localised name; empty when the person is absent. */
  private fun person(o: JsonObject?): String =
    o?.let { Format.localizedName(it.t("name_en"), it.t("name_ar")) } ?: ""

  /** Wraps a name in Unicode bidi isolates so an English name embedded in an Arabic fact line —
   *  and vice versa — can't reorder its neighbours. */
  private fun isolated(name: String): String =
    if (name.isEmpty()) name else "\u2068" + name + "\u2069"

  /** "Hospital · Department" as one dot line. */
  private fun where(r: JsonObject): String {
    // Either part is null when the report lacks that object; open checks the joined line for
    // emptiness to decide whether to show the Where fact.
    val hospital = r.o("hospital")?.name()
    val department = r.o("department")?.name()
    return Format.dotLine(listOf(hospital, department))
  }

  /** The localised outcome of a decided report; null while it's still open. */
  private fun status(r: JsonObject): String? = when (r.t("status")) {
    "OPEN" -> null
    "RESOLVED" -> s.get(K.opsRepStatusResolved)
    else -> s.get(K.opsRepStatusDismissed)
  }

  /** One page of the report queue. */
  suspend fun page(closed: Boolean, i: Int): ReportsPage {
    // Always asks for 25 rows per page; the cast means a response that isn't a JSON object ends
    // the call with a ClassCastException, which page does not catch.
    val resp = api.get(
      "/admin/reports",
      mapOf("status" to if (closed) "closed" else "open", "page" to i.toString(), "page_size" to "25"),
    ) as JsonObject
    val rows = resp["data"].objects().map { r ->
      val id = r.t("id").orEmpty()
      // Each fetched row overwrites any cached copy with the same id, and rows from earlier pages
      // stay cached, so open sees the most recently fetched state of a report.
      raw[id] = r
      // Names are bidi-isolated here because they are filled into localised sentences; meta joins
      // hospital, department and the formatted filing time in that order.
      ReportRow(
        id = id,
        reason = reason(r.t("reason_code")),
        about = s.fill(K.opsRepAbout, "name" to isolated(person(r.o("subject")))),
        from = s.fill(K.opsRepFrom, "name" to isolated(person(r.o("reporter")))),
        facts = Format.dotLine(
          listOf(r.o("hospital")?.name(), r.o("department")?.name(), stamp(r.t("created_at"))),
        ),
        status = status(r),
        // A resolved report is the good outcome; any other status is neutral.
        statusTone = if (r.t("status") == "RESOLVED") Tone.Good else Tone.Neutral,
      )
    }
    // hasNext is true only when a pagination object is present and its has_next flag reads true; a
    // missing pagination object means no further page.
    return ReportsPage(rows, resp.o("pagination")?.on("has_next") == true)
  }

  /** Builds the detail shape for one report from rows [page] already loaded; a report that was never
   *  loaded is built from an empty object rather than throwing. */
  fun open(id: String): ReportView {
    // For an id that was never cached, status isn't "OPEN", so open is false: the view has a
    // Decision fact built from status()'s else branch (the dismissed label), empty subject and
    // reporter names, and no remove or evidence actions.
    val r = raw[id] ?: JsonObject(emptyMap())
    val open = r.t("status") == "OPEN"
    // Trimming makes a whitespace-only note, excerpt or decision note count as absent.
    val note = r.t("note")?.trim().orEmpty()
    val excerpt = r.t("excerpt")?.trim().orEmpty()
    val decisionNote = r.t("decision_note")?.trim().orEmpty()
    val whereLine = where(r)
    val reaction = reason(r.t("reason_code"))
    val filedOn = stamp(r.t("created_at"))
    // Facts keep a fixed order: excerpt, note, subject, reporter, where, then decision and
    // decision note; subject and reporter are always added, even with empty names.
    val facts = buildList {
      if (excerpt.isNotEmpty()) add(JoinFact(s.get(K.opsRepExcerpt), excerpt, false))
      if (note.isNotEmpty()) add(JoinFact(s.get(K.opsRepNote), note, false))
      add(JoinFact(s.get(K.opsRepSubject), person(r.o("subject")), false))
      add(JoinFact(s.get(K.opsRepReporter), person(r.o("reporter")), false))
      if (whereLine.isNotEmpty()) add(JoinFact(s.get(K.opsRepWhere), whereLine, false))
      if (!open) {
        // A decided report shows its outcome and when it was decided, plus the decision note if any.
        add(JoinFact(s.get(K.opsRepDecision), Format.dotLine(listOf(status(r), stamp(r.t("decided_at")))), false))
        if (decisionNote.isNotEmpty()) add(JoinFact(s.get(K.opsRepNote), decisionNote, false))
      }
    }
    // canRemove needs both a MESSAGE target and the message_available flag; a missing
    // file_count counts as zero, so hasFiles is false.
    return ReportView(
      id = id,
      reason = reaction,
      at = filedOn,
      facts = facts,
      open = open,
      canRemove = r.t("target_kind") == "MESSAGE" && r.on("message_available"),
      hasFiles = (r.i("file_count") ?: 0) > 0,
      subjectAccount = r.o("subject")?.t("user_account_id"),
      subjectName = person(r.o("subject")),
    )
  }

  /** The evidence files of a report; relative URLs are made absolute against the API base. */
  suspend fun evidence(id: String?): List<Evidence> {
    // Unlike open, this goes back to the server for the single report and does not touch the
    // cache.
    val resp = api.get("/admin/reports/$id") as JsonObject
    return resp.rows("files").map { f ->
      val rawUrl = f.t("url").orEmpty()
      // Any URL starting with "http" (https included) is kept as it is; for example "/files/7"
      // becomes the API base URL followed by "/files/7".
      val url = if (rawUrl.startsWith("http")) rawUrl else api.baseUrl + rawUrl
      val contentType = f.t("content_type").orEmpty()
      Evidence(f.t("file_id").orEmpty(), url, contentType.startsWith("image/"), contentType)
    }
  }

  /** Dismisses an open report. */
  suspend fun dismiss(id: String?): Answer = decide(id, "dismiss", null, K.opsRepDismissedToast)

  /** Resolves an open report, with an optional note. */
  suspend fun resolve(id: String?, note: String?): Answer =
    decide(id, "resolve", note, K.opsRepResolvedToast)

  /** Removes the reported message, with an optional note. */
  suspend fun removeMessage(id: String?, note: String?): Answer =
    decide(id, "remove-message", note, K.opsRepRemovedToast)

  /**
   * Posts to /admin/reports/{id}/{verb}; the body carries a note key only when note is non-null,
   * and success always reports changed so the caller can refresh.
   */
  private suspend fun decide(id: String?, verb: String, note: String?, done: K): Answer =
    try {
      api.post("/admin/reports/$id/$verb", buildJsonObject { note?.let { put("note", it) } })
      Answer(true, s.get(done), close = true)
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being reported as a failed
      // decision.
      throw e
    } catch (e: Throwable) {
      val forbidden = e is Failure.Forbidden
      // A report that is no longer open counts as changed too.
      val gone = e is Failure.Domain && e.code == "REPORT_NOT_OPEN"
      // The failure message is still shown; changed is true only for REPORT_NOT_OPEN, and
      // forbidden lets the caller tell a permission error apart from other failures.
      Answer(false, failureMessage(e, s), close = gone, forbidden = forbidden)
    }

  /** The localised message for a failure. */
  fun failure(e: Throwable): String = failureMessage(e, s)
}
