/*
 * Groups a Strings instance and three no-argument callbacks into one read-only holder.
 */
package net.zalledor.feature.onboarding

import net.zalledor.shared.l10n.Strings

class MoreActions(
    val s: Strings,
    val signOut: () -> Unit,
    val close: () -> Unit,
    val privacy: () -> Unit,
)
