package net.zalledor.shared.schedule

/** Stroked line from ([x1], [y1]) to ([x2], [y2]) with stroke [width]. */
data class PdfLine(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val ink: PdfInk, val width: Float) : PdfOp
