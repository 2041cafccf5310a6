/*
 * Carries one conversation's screen state as an immutable data class, so equality, hashing and
 * copy come from its declared fields. The only computed member is isGroup, which is re-evaluated
 * from kind on every read rather than stored.
 */
package net.zalledor.shared.messaging

/**
 * Everything the conversation-info screen shows:
 *  - the members of the conversation, and for DMs the other person
 *    (`counterpart`),
 *  - the two "block" flags:
 *    [blockedByMe] = I blocked them, [blockedMe] = they blocked me.
 *  - [canBlock]: whether blocking is offered here.
 *  - [membershipLocked]: whether the membership may not be edited.
 *
 * [isGroup] is derived from [kind]: DEPARTMENT and SHIFT conversations are groups.
 */
data class ConversationInfo(
    val id: String,
    val kind: String,
    val title: String,
    val department: String?,
    val muted: Boolean,
    val members: List<InfoPerson>,
    val counterpart: InfoPerson?,
    val blockedByMe: Boolean,
    val blockedMe: Boolean,
    val canBlock: Boolean,
    val membershipLocked: Boolean,
    /** The colour theme the screen is painted in, or null when not given. */
    val appearance: String? = null,
) {
    /**
     * The match is exact and case-sensitive, so "shift" or any other kind gives false.
     */
    val isGroup: Boolean get() = kind == "DEPARTMENT" || kind == "SHIFT"
}
