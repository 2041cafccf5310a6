/*
 * A lazy-item key function that ignores its item and always returns null.
 */
package net.zalledor.feature.home

internal val HomeItemsDefaultKey = { _: Any? -> null }
