/*
 * Immutable value holding four strings: a platform, a version, a store and a line.
 */
package net.zalledor.shared.admin

data class VersionBar(val platform: String, val version: String, val store: String, val line: String)
