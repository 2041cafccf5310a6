/*
 * Catalogues the chat designs, each with a localized label and six ARGB colours: light and dark
 * variants for the ground, the user's own bubbles and others' bubbles. The companion maps a stored
 * id back to an entry and falls back to Classic for null or unknown ids. painted separates Classic
 * from the designs that supply colours.
 */
package net.zalledor.shared.messaging

import net.zalledor.shared.l10n.K

/**
 * The chat-design catalogue and its resolution. An absent or unknown stored
 * id is CLASSIC.
 */
enum class ChatDesign(
    /** Token id. */
    val id: String,
    val label: K,
    /** Light-mode colours (ARGB longs); all 0 for CLASSIC. */
    val ground: Long,
    val groundDark: Long,
    val mine: Long,
    val mineDark: Long,
    val theirs: Long,
    val theirsDark: Long,
) {
    /**
     * Every colour is zero here, and painted is false for this entry alone.
     */
    Classic("classic", K.chatDesignClassic, 0, 0, 0, 0, 0, 0),
    Sage(
        "sage", K.chatDesignSage,
        ground = 0xFFF1F6F1L, groundDark = 0xFF0F1A14L,
        mine = 0xFFD5E8D9L, mineDark = 0xFF24402FL,
        theirs = 0xFFFFFFFFL, theirsDark = 0xFF16251DL,
    ),
    Sand(
        "sand", K.chatDesignSand,
        ground = 0xFFF8F3EAL, groundDark = 0xFF1B1710L,
        mine = 0xFFEBDDBFL, mineDark = 0xFF4A3B1FL,
        theirs = 0xFFFFFDF8L, theirsDark = 0xFF261F14L,
    ),
    Sky(
        "sky", K.chatDesignSky,
        ground = 0xFFEFF5FAL, groundDark = 0xFF0E1823L,
        mine = 0xFFCFE3F2L, mineDark = 0xFF1F3F58L,
        theirs = 0xFFFFFFFFL, theirsDark = 0xFF15212EL,
    ),
    Blush(
        "blush", K.chatDesignBlush,
        ground = 0xFFFAF1F2L, groundDark = 0xFF1E1315L,
        mine = 0xFFF0D5D9L, mineDark = 0xFF4F2A31L,
        theirs = 0xFFFFFFFFL, theirsDark = 0xFF2A1A1DL,
    ),
    Graphite(
        "graphite", K.chatDesignGraphite,
        ground = 0xFFF1F2F4L, groundDark = 0xFF101114L,
        mine = 0xFFD9DCE2L, mineDark = 0xFF33363DL,
        theirs = 0xFFFFFFFFL, theirsDark = 0xFF1B1D21L,
    ),
    ;

    /** True when the design paints anything. */
    val painted: Boolean get() = this != Classic

    /**
     * of scans the entries in declaration order with an exact, case-sensitive id match, so
     * of("sky") gives Sky, while of("Sky"), of(null) and unlisted ids give Classic.
     */
    companion object {
        /** Resolve a stored id — unknown ids are CLASSIC. */
        fun of(id: String?): ChatDesign = entries.firstOrNull { it.id == id } ?: Classic
    }
}
