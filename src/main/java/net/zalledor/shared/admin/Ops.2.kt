/*
 * Maps raw account states and store platforms to text from Strings and to tones, and formats
 * numbers for display. Labels and tones read the same state strings but treat an empty state
 * differently: it labels as the all-states filter yet tones neutral. For example, number turns
 * 19.26 into 19.3.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.figure
import net.zalledor.shared.requests.Tone

/**
 * Label for an account state. An empty state is the all-states filter; a null
 * or unknown state speaks [K.adminStatePreliminary].
 */
fun adminStateLabel(s: Strings, state: String?) = when (state) {
    "" -> s.get(K.adminStateAll)
    "verified" -> s.get(K.adminStateVerified)
    "closed" -> s.get(K.adminStateClosed)
    "rejected" -> s.get(K.adminStateRejected)
    "waiting" -> s.get(K.adminStateWaiting)
    else -> s.get(K.adminStatePreliminary)
}

/**
 * The tone for an account's state. Anything else, closed included, reads
 * neutral.
 */
fun adminStateTone(state: String?) = when (state) {
    "verified" -> Tone.Good
    "rejected" -> Tone.Bad
    "waiting" -> Tone.Warn
    else -> Tone.Neutral
}

/**
 * Only the exact lowercase string ios picks the iOS store; null or any other value picks Android.
 */
fun storeName(s: Strings, platform: String?) =
    s.get(if (platform == "ios") K.strStoreIos else K.strStoreAndroid)

/**
 * A decimal with at most one place, and a whole number bare: `19` rather than
 * `19.0`.
 */
fun number(v: Double) = figure(v)
