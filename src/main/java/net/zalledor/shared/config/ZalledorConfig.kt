/*
 * App-wide settings that do not depend on the signed-in user. The back end writes its texts in
 * Arabic and English only, so serverLanguage maps the app's language to the one it should ask for.
 */
package net.zalledor.shared.config

/** Fixed configuration of the app. */
object ZalledorConfig {
    /** The language the server is asked to answer in: Arabic for Arabic, English for the rest. */
    fun serverLanguage(lang: String): String = if (lang == "ar") "ar" else "en"
}
