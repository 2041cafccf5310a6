/*
 * Draws laid-out PDF pages with Android's PdfDocument. PdfFace holds the typeface the app's texts
 * use (Vazirmatn, which has Arabic), measures text for the layout code in `shared`, and paints each
 * drawing operation in the colours of the design kit: the ink roles by T, shift cells and codes by
 * ShiftPalette. renderPdf turns a whole document into the bytes of a PDF file.
 */
package net.zalledor.feature.schedule

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import java.io.ByteArrayOutputStream
import net.zalledor.design.R
import net.zalledor.design.ShiftPalette
import net.zalledor.design.T
import net.zalledor.shared.schedule.PdfAlign
import net.zalledor.shared.schedule.PdfInk
import net.zalledor.shared.schedule.PdfLine
import net.zalledor.shared.schedule.PdfOp
import net.zalledor.shared.schedule.PdfRect
import net.zalledor.shared.schedule.PdfText
import net.zalledor.shared.schedule.RosterPdfDoc

class PdfFace(context: Context) {
    private val typeface: Typeface = ResourcesCompat.getFont(context, R.font.vazirmatn) ?: Typeface.DEFAULT

    /** The width of a text at a font size, in points. */
    val measure: (String, Float) -> Float = { text, size -> paint(size, PdfInk.Ink, null).measureText(text) }

    private fun paint(size: Float, ink: PdfInk, code: String?) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@PdfFace.typeface
        textSize = size
        color = code?.let { ShiftPalette.of(it, false).first.toArgb() } ?: when (ink) {
            PdfInk.Ink -> T.ink
            PdfInk.Quiet -> T.ink3
            PdfInk.Accent -> T.accent
            PdfInk.Line -> T.line
        }.toArgb()
    }

    fun draw(canvas: Canvas, op: PdfOp) {
        when (op) {
            is PdfLine -> canvas.drawLine(op.x1, op.y1, op.x2, op.y2, paint(0f, op.ink, null).apply { strokeWidth = op.width })
            is PdfRect -> canvas.drawRoundRect(RectF(op.x, op.y, op.x + op.w, op.y + op.h), op.radius, op.radius,
                paint(0f, op.ink, null).apply { op.code?.let { color = ShiftPalette.of(it, false).second.toArgb() } })
            is PdfText -> {
                val p = paint(op.size, op.ink, op.code)
                // y is the top of the line; the text sits on its baseline below it.
                val x = if (op.align == PdfAlign.Right) op.x + op.w - p.measureText(op.text) else op.x
                canvas.drawText(op.text, x, op.y - p.ascent(), p)
            }
        }
    }
}

/** The document as the bytes of a PDF file, one PDF page per laid-out page. */
fun renderPdf(doc: RosterPdfDoc, face: PdfFace): ByteArray {
    val pdf = PdfDocument()
    try {
        doc.pages.forEachIndexed { i, p ->
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(p.width.toInt(), p.height.toInt(), i + 1).create())
            p.ops.forEach { face.draw(page.canvas, it) }
            pdf.finishPage(page)
        }
        return ByteArrayOutputStream().also { pdf.writeTo(it) }.toByteArray()
    } finally {
        pdf.close()
    }
}
