/*
 * Builds two font families from variable font resources, one Font per listed weight, all reading
 * one file and differing only in the wght axis setting.
 */
package net.zalledor.design

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

// ── Typography — Vazirmatn and Readex Pro ──────────────────────────────────
// Variable fonts: each weight is set on the wght axis.

@OptIn(ExperimentalTextApi::class)
val Vazirmatn: FontFamily = FontFamily(
    listOf(
        FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold,
    ).map { weight ->
        Font(
            resId = R.font.vazirmatn,
            weight = weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
        )
    },
)

/**
 * Built the same way as Vazirmatn from another resource: SemiBold, for example, sets wght to 600.
 * Weights not listed fall back to Compose's nearest-weight matching.
 */
@OptIn(ExperimentalTextApi::class)
val ReadexPro: FontFamily = FontFamily(
    listOf(
        FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold,
    ).map { weight ->
        Font(
            resId = R.font.readex_pro,
            weight = weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
        )
    },
)
