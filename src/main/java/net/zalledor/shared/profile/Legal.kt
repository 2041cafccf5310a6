/*
 * Turns one page of a shared legal JSON document into a LegalDoc with a title, an update date,
 * lead text, sections and footer fields. parse reads the root object and picks out the page,
 * "common" and "site" objects. It then hands each section's blocks to block, which builds
 * paragraphs, lists and tables. All displayed text goes through Inline.spans, which expands site
 * fields, splits markup into bold, link and e-mail spans, and wraps direction-sensitive runs in
 * Unicode isolates. Missing or mistyped values become empty strings or lists rather than errors.
 */
package net.zalledor.shared.profile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Builds legal pages from the shared legal JSON document.
 */
object Legal {

    /**
     * Page ids that may become link targets; a {link:id} with any other id still shows its label
     * but carries no link.
     */
    val pages: List<String> = listOf("privacy", "terms", "deletion", "support")

    /** The document language to use for a language, falling back to English. */
    fun fileFor(lang: String): String {
        // Any language not listed in Strings.languages maps to "en".
        return if (Strings.languages.contains(lang)) lang else "en"
    }

    /** The page title in the chosen language. */
    fun title(page: String, s: Strings): String = when (page) {
        "privacy" -> s[K.privacyPolicy]
        "terms" -> s[K.termsOfUse]
        "deletion" -> s[K.closeAccount]
        else -> s[K.supportRowTitle]
    }

    /**
     * Assemble one page. Returns null on malformed JSON, an unknown page or a
     * page without sections.
     */
    fun parse(json: String, page: String, s: Strings): LegalDoc? {
        val root = try {
            // A root that parses but is not an object throws ClassCastException, which is caught
            // like a syntax error.
            Json.parseToJsonElement(json) as JsonObject
        } catch (e: Throwable) {
            return null
        }
        val p = root[page] as? JsonObject ?: return null
        // Non-object entries are dropped, so a page whose sections are all malformed counts as
        // having none.
        val sections = (p["sections"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>()
        if (sections.isEmpty()) return null

        val common = root["common"] as? JsonObject
        // Non-primitive site values and JSON null become "".
        val site = (root["site"] as? JsonObject)
            ?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: "" }
            ?: emptyMap()
        val linkLabels = (common?.get("links") as? JsonArray ?: emptyList())
            .filterIsInstance<JsonObject>()
            .associate { o -> o.text("id") to o.text("label") }

        val inline = Inline(site, linkLabels, s.isRtl)
        // The date is read as year-month-day and shown day/month/year inside a left-to-right
        // isolate. Missing parts stay empty, so "x" renders as "//x".
        val updated = p.text("updated").split('-')
        fun seg(i: Int) = if (i < updated.size) updated[i] else ""

        return LegalDoc(
            title = title(page, s),
            updated = "${root.text("lastUpdated")}: \u2066" +
                "${seg(2)}/${seg(1)}/${seg(0)}\u2069",
            lead = inline.spans(p.text("lead")),
            sections = sections.map { o ->
                LegalSection(
                    heading = o.text("h"),
                    blocks = (o["blocks"] as? JsonArray ?: emptyList())
                        .filterIsInstance<JsonObject>()
                        .mapNotNull { block(it, inline) },
                )
            },
            binding = common?.text("binding") ?: "",
            email = site["email"] ?: "",
        )
    }

    private fun block(b: JsonObject, ctx: Inline): LegalBlock? {
        // A "p" key wins over list and table keys in the same block.
        b["p"]?.let { return LegalBlock.Paragraph(ctx.spans(it.text())) }

        ((b["ul"] ?: b["ol"]) as? JsonArray)?.let { arr ->
            val ordered = b.containsKey("ol")
            // Non-primitive items become empty text but still get a bullet or number.
            val texts = arr.map { it.text() }
            // Ordered marks are isolated left-to-right so the number keeps its
            // digit order in right-to-left text.
            return LegalBlock.Items(
                marks = texts.indices.map { if (ordered) "\u2066${it + 1}.\u2069" else "•" },
                items = texts.map { ctx.spans(it) },
            )
        }

        ((b["table"] as? JsonObject)?.get("rows") as? JsonArray)?.let { tableRows ->
            return LegalBlock.Table(tableRows.filterIsInstance<JsonObject>().map { row ->
                val cells = (row["c"] as? JsonArray ?: emptyList()).map { it.text() }
                // The first cell is forced bold and the second is the body. Missing cells become
                // "", and cells after the second are ignored.
                LegalRow(
                    term = ctx.spans(cells.getOrElse(0) { "" }).map { it.copy(bold = true) },
                    meaning = ctx.spans(cells.getOrElse(1) { "" }),
                )
            })
        }

        // Blocks of unknown shape are discarded by the mapNotNull in parse.
        return null
    }

    private fun JsonObject.text(k: String): String =
        (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun JsonElement.text(): String =
        (this as? JsonPrimitive)?.contentOrNull ?: ""

    /** Inline field substitution and link resolution. */
    private class Inline(
        val site: Map<String, String>,
        val links: Map<String, String>,
        val rtl: Boolean,
    ) {
        /**
         * In right-to-left text, times, dates and number ranges are isolated
         * left-to-right; in left-to-right text, Arabic-script runs are isolated
         * right-to-left, so each behaves as a single unit.
         */
        fun isolate(t: String): String = if (rtl) {
            // For example, "09:00–17:00" becomes one isolated unit, so its times do not reorder in
            // right-to-left text.
            LTR_RUNS.replace(t) { "\u2066${it.value}\u2069" }
        } else {
            ARABIC_RUNS.replace(t) { "\u2067${it.value}\u2069" }
        }

        /**
         * Expands the site fields, then splits the text into plain, bold, link
         * and e-mail spans.
         */
        fun spans(raw0: String): List<LegalSpan> {
            // Substitution runs before tokenizing, so markup inside a site value is parsed as
            // markup too.
            var raw = raw0
                .replace("{publisher}", site["publisher"].orEmpty())
                .replace("{country}", site["country"].orEmpty())
                .replace("{seat}", site["seat"].orEmpty())
            val out = mutableListOf<LegalSpan>()
            var start = 0
            // Only the text between tokens and the bold text are isolated; link and e-mail spans
            // bypass isolate.
            for (m in TOKEN.findAll(raw)) {
                if (m.range.first > start) {
                    out += LegalSpan(isolate(raw.substring(start, m.range.first)))
                }
                // Group 1 is bold text and group 2 is a link id; if neither matched, the token was
                // {email}.
                m.groups[1]?.value?.let { out += LegalSpan(isolate(it), bold = true) } // bold text
                    ?: m.groups[2]?.value?.let { id ->
                        out += LegalSpan(
                            text = links[id] ?: id,
                            link = if (id in pages) id else null,
                        )
                    } // a link
                    ?: run {
                        // {email}
                        out += LegalSpan(
                            text = "\u2066${site["email"].orEmpty()}\u2069",
                            email = true,
                        )
                    }
                start = m.range.last + 1
            }
            if (start < raw.length) out += LegalSpan(isolate(raw.substring(start)))
            return out
        }
    }

    /**
     * Matches times with an optional en-dash range, day/month/four-digit-year dates, and number
     * ranges joined by an en dash.
     */
    private val LTR_RUNS =
        Regex("""\d{1,2}:\d{2}(?:–\d{1,2}:\d{2})?|\d{1,2}/\d{1,2}/\d{4}|\d+–\d+""")

    /**
     * A run may contain spaces and zero-width non-joiners but must start and end on an
     * Arabic-block character, so surrounding spaces stay outside the isolate.
     */
    private val ARABIC_RUNS =
        Regex("""[\u0600-\u06FF](?:[\u0600-\u06FF\u200C ]*[\u0600-\u06FF])?""")

    /**
     * Bold is non-greedy, so "**a** and **b**" yields two bold spans; link ids are word characters
     * only.
     */
    private val TOKEN = Regex("""\*\*(.+?)\*\*|\{email\}|\{link:(\w+)\}""")
}
