package net.zalledor.shared.schedule

/** Horizontal alignment of a PDF text block within its width. */
enum class PdfAlign { Left, Right }
