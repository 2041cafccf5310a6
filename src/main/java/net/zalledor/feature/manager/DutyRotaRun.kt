/*
 * Asks the rota to build a schedule document, clears the busy flag, and toasts the outcome. When a
 * document exists, it renders and shares it as a PDF, and a render or share error becomes a toast
 * instead.
 */
package net.zalledor.feature.manager

import android.content.Context
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.feature.schedule.PdfFace
import net.zalledor.feature.schedule.renderPdf
import net.zalledor.feature.schedule.shareFile
import net.zalledor.shared.schedule.DutyRota

/** Makes the duty rota for [scheduleId], reports the outcome, and shares
 * the rendered PDF when a document was produced. */
internal suspend fun runDutyRota(context: Context, rota: DutyRota, scheduleId: String,
                                 toaster: Toaster, busy: MutableState<Boolean>) {
    // One face both supplies measurements to make and renders the PDF below.
    val face = PdfFace(context)
    val outcome = rota.make(scheduleId, face.measure)
    busy.value = false
    toaster.show(listOfNotNull(outcome.title, outcome.detail).joinToString("\n"))
    // Without a document only the outcome toast is shown.
    val doc = outcome.doc ?: return
    runCatching {
        shareFile(context, renderPdf(doc, face),
            doc.name, "application/pdf",
            rota.action)
    }.onFailure {
        val failed = rota.platformFailed
        toaster.show("${failed.first}\n${failed.second}")
    }
}
