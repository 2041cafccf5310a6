/*
 * Immutable value holding suggestion text and a gloss that may be null.
 */
package net.zalledor.shared.admin

data class Suggestion(val text: String, val gloss: String?)
