package net.zalledor.shared.schedule

/** One vector drawing operation on a PDF page. */
sealed interface PdfOp
