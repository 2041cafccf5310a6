package net.zalledor.shared.messaging

/** Outcome of opening a conversation: its id, or an error. */
class OpenResult(val conversationId: String?, val error: String?)
