package net.zalledor.shared.messaging

/**
 * A single transcript entry in the shape the message bubbles consume —
 * everything a row needs.
 */
data class BubbleView(
    val id: String,
    val mine: Boolean,
    val text: String,
    val time: String,
    val sender: String?,
    val status: String?,
    val failed: Boolean,
    val edited: Boolean,
    val forwarded: String?,
    val deleted: Boolean,
    val pinned: Boolean,
    val starred: Boolean,
    val quoteSender: String?,
    val quoteText: String?,
    val attachments: List<AttachmentView>,
    val system: Boolean,
    val reactions: String?,
    /** Precomputed reaction chips, alongside the raw [reactions]. */
    val chips: List<ReactionChip> = emptyList(),
    /** Id of the quoted (replied-to) message. */
    val quoteId: String? = null,
    /** Small bubble badge; null when there is none. */
    val badge: String? = null,
    /** Whole-bubble reveal gate; null when not gated. */
    val viewOnce: ViewOnceView? = null,
    /** Remind-me follow-up time; null when none is set. */
    val reminder: String? = null,
    /** Message-grouping continuation flag. */
    val gutter: Boolean = false,
    /** Whether this row shows the sender's avatar. */
    val avatar: Boolean = false,
    /** Sender identity content: photo url and gender bucket. */
    val senderPhoto: String? = null,
    val senderGender: String? = null,
)
