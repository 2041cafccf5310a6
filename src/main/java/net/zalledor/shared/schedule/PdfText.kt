package net.zalledor.shared.schedule

/** A text block at `x`/`y` with width `w`, font [size] and [align]ment; [code] is an optional shift code. */
data class PdfText(
    val x: Float, val y: Float, val w: Float, val size: Float,
    val ink: PdfInk, val text: String, val align: PdfAlign = PdfAlign.Left, val code: String? = null,
) : PdfOp
