/*
 * Turns pilot statistics into a shareable file and passes it to shareFile. PDF export measures
 * text with a PdfFace, lays it out with stats.layout, then renders it with renderPdf. Errors
 * become a toast, and cancellation is rethrown.
 */
package net.zalledor.feature.manager

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.zalledor.design.Toaster
import net.zalledor.feature.schedule.PdfFace
import net.zalledor.feature.schedule.renderPdf
import net.zalledor.feature.schedule.shareFile
import net.zalledor.shared.admin.PilotFilter
import net.zalledor.shared.admin.PilotHospital
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Export the current pilot stats view as a CSV or a PDF through the share sheet, using the
// current filter. A failure is shown as a toast; the exporting flag is cleared afterwards.
suspend fun exportPilotStats(
    kind: String,
    context: Context,
    stats: PilotStats,
    view: PilotView,
    strings: Strings,
    scopes: List<PilotHospital>,
    toast: Toaster,
    filter: MutableState<PilotFilter>,
    exporting: MutableState<Boolean>,
) {
    try {
        // Any kind other than exactly "csv" produces a PDF.
        if (kind != "csv") {
            val face = PdfFace(context)
            // The same face supplies measure here and is passed to renderPdf, so layout and
            // rendering share one face.
            val doc = stats.layout(stats.pdfPlan(filter.value, view, scopes), face.measure)
            shareFile(context, renderPdf(doc, face), doc.name, "application/pdf", strings.get(K.pilotTitle))
        } else {
            val bytes = stats.csv(filter.value, view)
            // The CSV is named from the view's stem plus ".csv", while the PDF takes its name from
            // the laid-out document.
            shareFile(context, bytes, stats.stem(view) + ".csv", "text/csv", strings.get(K.pilotTitle))
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an export
        // failure.
        throw e
    } catch (e: Throwable) {
        // A Failure appends its detail from stats.failure; any other throwable shows only the
        // generic message.
        toast.show(if (e is Failure) stats.exportFailed + "\n" + stats.failure(e) else stats.exportFailed)
    }
    // Reached after a success or a toasted error, but not after cancellation.
    exporting.value = false
}
