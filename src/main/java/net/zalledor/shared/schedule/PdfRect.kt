package net.zalledor.shared.schedule

/** A rectangle with an optional shift [code] and corner [radius]. */
data class PdfRect(
    val x: Float, val y: Float, val w: Float, val h: Float,
    val ink: PdfInk, val code: String? = null, val radius: Float = 0f,
) : PdfOp
