/*
 * Holder for one row's label, optional icon, bad flag and tap callback.
 */
package net.zalledor.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

internal class MoreRow(
    val label: String,
    val bad: Boolean = false,
    val icon: ImageVector? = null,
    val onTap: () -> Unit,
)
