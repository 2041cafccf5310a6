/*
 * Wraps an already-known URL as a suspending supplier that returns it unchanged.
 */
package net.zalledor.feature.home

internal fun personUrlSource(url: String): suspend () -> String = { url }
