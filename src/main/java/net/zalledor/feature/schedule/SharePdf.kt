/*
 * Runs the PDF share flow in a fixed order: the core builds the report, the toast shows its
 * outcome, and rendering and sharing happen only if a document exists.
 */
package net.zalledor.feature.schedule

import android.content.Context

import net.zalledor.design.Toaster
import net.zalledor.shared.schedule.RosterPdf

/**
 * The PDF report button: build the report in the shared core using the face's text measurement,
 * show the outcome (title and detail) as a toast, and when a document came back, render it with
 * the face and hand the bytes to the share sheet as a PDF file.
 */
internal suspend fun sharePdf(
  pdf: RosterPdf,
  department: String,
  whole: Boolean,
  face: PdfFace,
  toast: Toaster,
  context: Context,
) {
  val report = pdf.make(department = department, whole = whole, measure = face.measure)
  val document = report.doc
  // listOfNotNull drops a missing title or detail, so one alone shows without a stray newline.
  toast.show(listOfNotNull(report.title, report.detail).joinToString("\n"))
  if (document != null) {
    // Any exception from rendering or sharing becomes a value here, so it turns into a toast.
    val failed = runCatching {
      shareFile(context, renderPdf(document, face), document.name, "application/pdf", pdf.subject(whole))
    }.exceptionOrNull()
    // A failed render or share is reported with the platform failure message.
    if (failed != null) with(pdf.platformFailed) { toast.show("$first\n$second") }
  }
}
