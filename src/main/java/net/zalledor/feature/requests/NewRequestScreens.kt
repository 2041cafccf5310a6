/*
 * Builds the new-request bottom sheet from a RequestForm and turns a picked content URI into a
 * Document. The sheet maps each present form entry's id to a route and an icon, and hands that
 * route to onOpen. readDocument is a separate private helper: it resolves a display name first,
 * then reads the whole stream into memory.
 */
package net.zalledor.feature.requests

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.requests.Choice
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.RequestForm

/** "New request" menu: one row per request kind the form offers. Tapping a row
 *  dismisses the sheet and opens that kind's route; "swap" goes to the Schedule
 *  tab's swap picker. */
@Composable
fun NewRequestSheet(
    form: RequestForm,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
) {
    NSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8)) {
            // listOfNotNull drops absent entries, so the sheet shows zero to three rows in a fixed
            // order (leave, swap, availability); a form with none of them gives an empty sheet.
            listOfNotNull(form.sheetLeave, form.sheetSwap, form.sheetAvailability).forEach {
                // Ids other than "swap" are used directly as routes, so "/availability" opens that
                // path unchanged.
                val route = when (it.id) {
                    "swap" -> "/schedule?pick=swap"
                    else -> it.id
                }
                // The clip comes before clickable and padding comes after it, so the ripple keeps
                // the rounded shape and the vertical padding is part of the tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(T.rSm))
                        .clickable { onDismiss(); onOpen(route) }
                        .padding(vertical = T.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Matching is on the raw id, so availability is recognised only when its id is
                    // exactly "/availability"; any other id gets the calendar icon.
                    val icon = when (it.id) {
                        "swap" -> NIcons.swap
                        "/availability" -> NIcons.checkCircle
                        else -> NIcons.calendar
                    }
                    Icon(icon, null, tint = Ink.accent)
                    Spacer(Modifier.width(T.s4))
                    Column {
                        Text(it.label, style = TypeScale.label, color = Ink.primary)
                        // The caption line appears only when sub is non-null.
                        it.sub?.let { sub -> Text(sub, style = TypeScale.caption, color = Ink.secondary) }
                    }
                }
            }
        }
    }
}

/** Reads a content-resolver picked file into a `Document` (name + bytes), or
 *  null if the picker returned something we could not open. */
private fun Context.readDocument(uri: Uri): Document? = try {
    val resolver = contentResolver
    // The name falls back in order: the display-name column, then the URI's last path segment,
    // then "document". A cursor with no rows also falls through.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "document"
    // A null stream gives null, and any exception from query or read is caught above and also
    // gives null.
    resolver.openInputStream(uri)?.use { stream -> stream.readBytes() }?.let { Document(name, it) }
} catch (_: Throwable) { null }
