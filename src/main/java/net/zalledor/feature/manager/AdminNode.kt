/*
 * One node of the admin's configuration as its subtitle line reads it: the node's type, the head's
 * name where it has one, and its member count.
 */
package net.zalledor.feature.manager

data class AdminNode(val nodeType: String, val headName: String?, val memberCount: Int)
