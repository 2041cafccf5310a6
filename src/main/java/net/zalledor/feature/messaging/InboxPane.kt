/*
 * Names the three panes an inbox view can switch between.
 */
package net.zalledor.feature.messaging

enum class InboxPane { Chats, Requests, Archived }
