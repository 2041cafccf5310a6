/*
 * The stand-in for Android's PDF writer under Robolectric, which has none: PdfDocument's native
 * half. Pages start and finish as on a phone (each page's canvas draws into a bitmap of its size,
 * kept for the rest of the run so the canvas is freed only once), and writeTo writes a plain,
 * valid PDF with one blank page of each page's size. Registered for every test and run in
 * src/test/resources/robolectric.properties.
 */
package net.zalledor.stubs.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var real: PdfDocument

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) = Unit

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pages = real.pages
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>") +
            pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>" }
        val text = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> text.length.also { text.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = text.length
        text.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text.append("%010d 00000 n \n".format(it)) }
        text.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(text.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        private val canvases = mutableListOf<Canvas>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).also { canvases += it }.nativeCanvasWrapper
    }
}
