/*
 * Looks up localized message templates per language and fills them with named arguments, resolving
 * one leading plural or select block before plain placeholder substitution. Instances come from
 * the companion's of, which reduces a locale tag to its language part, returns the shared Arabic
 * and English instances, and builds the rest on demand. resolve picks a supported code from a
 * saved choice, then the device locales, then a region fallback. fill uses blockEnd to cut out the
 * block, branches to split it into keyed bodies, and pluralBranch with pluralCategory to choose a
 * plural body.
 */
package net.zalledor.shared.l10n

/**
 * One instance per language.
 *
 * Missing keys throw. A leading `{name, plural, …}` or `{name, select, …}` block is resolved to one branch
 * by the named argument (plurals use [pluralCategory]); then each `{name}` is replaced by its value.
 */
class Strings private constructor(val lang: String, private val table: Map<K, String>) {
    val isArabic: Boolean get() = lang == "ar"
    val isRtl: Boolean get() = lang in RTL
    /** Whether this language renders in the Vazirmatn face. */
    val usesVazirmatn: Boolean get() = lang == "fa" || lang == "ur"

    /**
     * getValue throws NoSuchElementException when this language's table lacks the key.
     */
    operator fun get(key: K): String = table.getValue(key)

    fun fill(key: K, vararg args: Pair<String, Any>): String {
        var s = table.getValue(key)
        val map = args.associate { (k, v) -> k to v.toString() }
        // Only a block at the very start of the template is matched; any later brace block is left
        // to plain placeholder replacement.
        val m = PLURAL.find(s)
        if (m != null) {
            val name = m.groupValues[1]; val kind = m.groupValues[2]
            val count = map[name]
            val block = s.substring(0, blockEnd(s) + 1)
            val replaced = if (kind == "select") {
                val branches = branches(block, ", select,")
                (count?.let { branches[it] }) ?: branches.getValue("other")
            } else {
                // A missing or non-numeric count is treated as 0, so it can match an "=0" or
                // "zero" branch.
                pluralBranch(block, count?.toIntOrNull() ?: 0)
            }
            s = replaced + s.substring(blockEnd(s) + 1)
        }
        // Replacement runs after branch selection, so placeholders inside the chosen branch, such
        // as {count}, are filled too.
        for ((k, v) in map) s = s.replace("{$k}", v)
        return s
    }

    fun fillOne(key: K, name: String, value: String) = fill(key, name to value)
    fun fillTwo(key: K, name1: String, value1: String, name2: String, value2: String) =
        fill(key, name1 to value1, name2 to value2)

    /**
     * Tracks brace depth so nested placeholders don't end the block early; for "{n, plural, one
     * {x} other {y}} left" it returns the index of the brace just before " left".
     */
    private fun blockEnd(s: String): Int {
        var depth = 0
        for (i in s.indices) {
            if (s[i] == '{') depth++
            if (s[i] == '}') { depth--; if (depth == 0) return i }
        }
        return s.lastIndex
    }

    private fun pluralBranch(block: String, n: Int): String {
        val br = branches(block, ", plural,")
        // Lookup order is an exact "=n" key, then "zero" for 0, then the language's category, then
        // "other"; for n=5 in Russian that tries "=5", then "many", then "other".
        return br["=$n"] ?: (if (n == 0) br["zero"] else null) ?: br[pluralCategory(n)] ?: br.getValue("other")
    }

    private fun branches(block: String, kind: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Parsing starts after the kind marker; each key is the trimmed text before the next
        // opening brace, and its body runs to the matching closing brace.
        val start = block.indexOf(kind) + kind.length
        var i = start
        while (i < block.length) {
            val open = block.indexOf('{', i)
            if (open < 0) break
            val key = block.substring(i, open).trim()
            var d = 0; var close = open
            while (close < block.length) {
                if (block[close] == '{') d++
                if (block[close] == '}') { d--; if (d == 0) break }
                close++
            }
            // An empty key ends parsing, which happens at the block's final closing brace.
            if (key.isEmpty()) return out
            out[key] = block.substring(open + 1, close)
            i = close + 1
        }
        return out
    }

    /** CLDR cardinal plural category for [n] in this language (natural counts). */
    private fun pluralCategory(n: Int): String {
        when (lang) {
            "ar" -> {
                if (n == 0) return "zero"
                if (n == 1) return "one"
                if (n == 2) return "two"
                val mod = n % 100
                // For example, 103 has remainder 3 and gives "few", 111 gives "many", and 100 or
                // 200 give "other".
                if (mod in 3..10) return "few"
                if (mod in 11..99) return "many"
                return "other"
            }
            "ru" -> {
                val mod10 = n % 10; val mod100 = n % 100
                // For example, 21 gives "one", 11 gives "many", 22 gives "few" and 12 gives
                // "many".
                if (mod10 == 1 && mod100 != 11) return "one"
                if (mod10 in 2..4 && mod100 !in 12..14) return "few"
                return "many"
            }
            "fr", "pt", "hi", "fa", "bn" -> return when {
                n == 0 || n == 1 -> "one"
                // In this group 0 and 1 are both "one"; for French, 2000000 is "many".
                lang == "fr" && n != 0 && n % 1_000_000 == 0 -> "many"
                else -> "other"
            }
            "es" -> return when {
                n == 1 -> "one"
                n != 0 && n % 1_000_000 == 0 -> "many"
                else -> "other"
            }
            "id", "zh" -> return "other"
        }
        return if (n == 1) "one" else "other"
    }

    companion object {
        val languages = listOf("ar", "en", "fr", "tr", "ur", "id", "fa", "es", "pt", "hi", "bn", "ru", "zh")
        private val RTL = setOf("ar", "fa", "ur")
        private val PLURAL = Regex("^\\{(\\w+), (plural|select),")

        private val cache = mutableMapOf<String, Strings>()
        fun of(language: String): Strings {
            // "pt-BR" and "zh_Hans" reduce to "pt" and "zh"; unsupported codes get the English
            // instance.
            val c = language.substringBefore('-').substringBefore('_').lowercase()
            return when {
                c == "ar" -> arabic
                c == "en" -> english
                // Other catalogs are built on first request and reused afterwards.
                c in languages -> cache.getOrPut(c) { Strings(c, catalog(c)) }
                else -> english
            }
        }

        /**
         * Through of, the else branch is reached only for "zh".
         */
        private fun catalog(code: String): Map<K, String> = when (code) {
            "fr" -> FR; "tr" -> TR; "ur" -> UR; "id" -> ID
            "fa" -> FA; "es" -> ES; "pt" -> PT; "hi" -> HI; "bn" -> BN; "ru" -> RU
            else -> ZH
        }

        fun resolve(saved: String?, device: List<String>): String {
            // A saved value is used only if it is already an exact supported code, with no
            // normalization.
            if (saved != null && saved in languages) return saved
            for (d in device) {
                val c = d.substringBefore('-').substringBefore('_').lowercase()
                if (c in languages) return c
            }
            // Fall back on the region: Arab-world regions get Arabic, all others English.
            for (d in device) {
                // Takes the first two-letter alphabetic subtag after the language, so "xx-Latn-EG"
                // skips "Latn" and yields "EG", giving "ar".
                val r = d.split('-', '_').drop(1).firstOrNull { it.length == 2 && it.all(Char::isLetter) }
                if (r != null) return if (r.uppercase() in ARAB) "ar" else "en"
            }
            return "en"
        }

        private val ARAB = setOf("AE","BH","DJ","DZ","EG","IQ","JO","KM","KW","LB","LY","MA","MR","OM","PS","QA","SA","SD","SO","SY","TN","YE")

        val arabic: Strings = Strings("ar", AR)
        val english: Strings = Strings("en", EN)

        /**
         * Unsupported codes yield the English instance's entry.
         */
        fun endonym(code: String): String = of(code)[K.languageEndonym]
    }
}
