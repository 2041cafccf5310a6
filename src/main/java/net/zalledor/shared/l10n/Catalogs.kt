/*
 * The text catalogs: one data file per language, `<code>.properties` (UTF-8) beside this package
 * in the main resources, read once on first use. A key the file lacks stays out of the map, so
 * Strings.get throws for it.
 */
package net.zalledor.shared.l10n

import java.util.Properties

private fun catalog(code: String): Map<K, String> {
    val props = Properties()
    K::class.java.getResourceAsStream("$code.properties")?.reader(Charsets.UTF_8)?.use(props::load)
    return K.entries.mapNotNull { key -> props.getProperty(key.name)?.let { key to it } }.toMap()
}

val EN: Map<K, String> by lazy { catalog("en") }
val AR: Map<K, String> by lazy { catalog("ar") }
val FR: Map<K, String> by lazy { catalog("fr") }
val TR: Map<K, String> by lazy { catalog("tr") }
val UR: Map<K, String> by lazy { catalog("ur") }
val ID: Map<K, String> by lazy { catalog("id") }
val FA: Map<K, String> by lazy { catalog("fa") }
val ES: Map<K, String> by lazy { catalog("es") }
val PT: Map<K, String> by lazy { catalog("pt") }
val HI: Map<K, String> by lazy { catalog("hi") }
val BN: Map<K, String> by lazy { catalog("bn") }
val RU: Map<K, String> by lazy { catalog("ru") }
val ZH: Map<K, String> by lazy { catalog("zh") }
