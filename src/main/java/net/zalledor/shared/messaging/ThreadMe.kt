package net.zalledor.shared.messaging

/**
 * "Me" for chat in one conversation: presence plus block state.
 */
data class ThreadMe(
    val blockedByMe: Boolean = false,
    /** The counterpart blocked us. */
    val blockedMe: Boolean = false,
    /** The other member's employee id, when there is one. */
    val counterpartEmployeeId: String? = null,
    /** Background image for this chat. */
    val appearance: String? = null,
    /** Presence of the counterpart. */
    val peer: PeerPresence = PeerPresence(),
) {
    /** Anything blocked? Either direction counts. */
    val blocked: Boolean get() = blockedByMe || blockedMe
}
