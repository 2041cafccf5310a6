/*
 * Holds one alert as code, text, items and link strings, plus a bad flag.
 */
package net.zalledor.shared.admin

data class OpsAlert(
    val code: String,
    val text: String,
    val items: String,
    val bad: Boolean,
    val link: String,
)
