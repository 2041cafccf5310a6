package net.zalledor.shared.messaging

/** One page of a conversation's history as the server sent it: its messages, newest first, and
 *  whether older ones remain. */
data class ThreadPage(val messages: List<Message>, val hasOlder: Boolean)
