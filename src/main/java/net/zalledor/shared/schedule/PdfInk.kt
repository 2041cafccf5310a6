package net.zalledor.shared.schedule

/** The colour roles a PDF drawing operation paints with; the renderer picks the colours. */
enum class PdfInk { Ink, Quiet, Accent, Line }
