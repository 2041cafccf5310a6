package net.zalledor.shared.home

import net.zalledor.shared.l10n.K

/** Codes mapped to their translation keys. */
private val CODE_KEYS: Map<String, K> = mapOf(
    "M" to K.codeM,
    "E" to K.codeE,
    "N" to K.codeN,
    "O" to K.codeO,
    "NO" to K.codeNO,
    "AL" to K.codeAL,
    "SL" to K.codeSL,
    "ML" to K.codeML,
    "CE" to K.codeCE,
    "COV" to K.codeCOV,
    "EL" to K.codeEL,
    "TL" to K.codeTL,
    "COMP" to K.codeCOMP,
)

/** The nurse's Home: its zones are fetched by the attempt* extensions, each on its own. */
class HomeFeed
