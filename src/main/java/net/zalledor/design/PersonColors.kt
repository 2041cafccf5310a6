/*
 * Private set of ground, figure and hair colours, compared by value.
 */
package net.zalledor.design

import androidx.compose.ui.graphics.Color

private data class PersonColors(val ground: Color, val figure: Color, val hair: Color)
