/*
 * Lets a caller stop a running watch by calling cancel.
 */
package net.zalledor.shared.auth

fun interface WatchHandle { fun cancel() }
