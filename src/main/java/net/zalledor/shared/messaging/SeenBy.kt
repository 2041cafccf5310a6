package net.zalledor.shared.messaging

// The "Seen by" payload: who has seen the message and who hasn't yet.
data class SeenBy(val seen: List<SeenReader>, val notSeen: List<SeenReader>)
