/*
 * The chat's switches held outside Messaging; Messaging only carries the reference, so the type
 * has no members yet.
 */
package net.zalledor.shared.store

interface ChatSwitches
