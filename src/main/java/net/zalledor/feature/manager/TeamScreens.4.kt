/*
 * Renders one employee's page inside a caller-supplied column. It builds a loader for the employee
 * view and passes it to rememberLoad, then shows a skeleton, a failure block or the loaded
 * sections. A ready view writes its name and role into the caller's head states for the top bar.
 * The shifts list comes from a second loader that is built only when the view names a shifts ward.
 * Both loads take generation as a key, while the failure blocks and the details sheet receive
 * reload; the edit card keeps its own sheet flag, toggled through setSheetOpen and read through
 * isSheetOpen.
 */
package net.zalledor.feature.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Workforce

// Page content of the employee screen: the name card, then the phone, edit,
// shifts, workload and certifications sections.
@Composable
internal fun employeeScreenContent(
    strings: Strings,
    employeeId: String,
    workforce: Workforce,
    headName: MutableState<String?>,
    headRole: MutableState<String?>,
    scope: ColumnScope,
    context: Context,
    generation: Int,
    reload: () -> Unit,
) {
    // Keyed on workforce and employeeId, so the same loader instance is reused across
    // recompositions and is replaced only when one of those two inputs changes.
    val loader = remember(workforce, employeeId) { employeeViewLoader(workforce, employeeId) }
    // generation and employeeId are passed as keys beside the loader, and the result is matched on
    // its three cases: Loading, Failed and Ready.
    when (val loaded = rememberLoad(strings, generation, employeeId, loader = loader)) {
        // Four placeholder rows of 92 dp stand in for the name card and the first sections until
        // the view arrives.
        Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 92)
        is Load.Failed -> Failed(loaded, strings, reload)
        is Load.Ready -> {
            val view = loaded.value
            // Hand the loaded employee's name and role up to the top bar.
            LaunchedEffect(view) {
                headName.value = view.name
                // A null role leaves headRole null instead of setting a label; a present role is a
                // string key that is resolved through strings. Because the effect is keyed on
                // view, both head states are rewritten only when a different view value arrives.
                headRole.value = view.role?.let { strings.get(it) }
            }
            NCard {
                Text(view.name, style = TypeScale.title, color = Ink.primary)
                Spacer(Modifier.height(T.S1))
                LtrText(view.line, style = TypeScale.caption, color = Ink.secondary)
            }

            // Phone card; it is clickable only when a number is linked.
            if (view.showPhone) {
                Spacer(Modifier.height(T.S3))
                val phone = view.phone
                // With no linked number the card gets a null onClick. Otherwise the call lambda is
                // remembered per scope, context and phone, so the card keeps the same handler
                // until one of those changes.
                val call = if (phone == null) null
                    else remember(scope, context, phone) { { callPhone(scope, context, phone) } }
                NCard(onClick = call) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NIcons.Device, null, Modifier.size(22.dp), tint = Ink.accent)
                        Spacer(Modifier.width(T.S4))
                        Column {
                            Text(
                                strings.get(K.settingsHeadPhone),
                                style = TypeScale.caption,
                                color = Ink.secondary,
                            )
                            Spacer(Modifier.height(T.S1))
                            // Digits render left-to-right.
                            if (phone != null) {
                                // Semantics of the number node come from the workforce model.
                                val selectNumber = remember(workforce, view) {
                                    { node: SemanticsPropertyReceiver -> phoneSemantics(workforce, view, node) }
                                }
                                // The semantics lambda is remembered per workforce and view and
                                // handed to Modifier.semantics as its properties block, so
                                // phoneSemantics fills in this node's semantics.
                                LtrText(
                                    phone,
                                    style = TypeScale.heading,
                                    color = Ink.primary,
                                    modifier = Modifier.semantics(properties = selectNumber),
                                )
                            } else {
                                // Reached when showPhone is true but phone is null, so the phone
                                // card still appears, without a click handler.
                                Text(
                                    strings.get(K.settingsHeadNoPhone),
                                    style = TypeScale.body,
                                    color = Ink.primary,
                                )
                            }
                        }
                    }
                }
            }

            // Edit card, shown where the view names a ward to edit at; it
            // opens the details sheet.
            val editWard = view.editWard
            if (editWard != null) {
                Spacer(Modifier.height(T.S3))
                // The flag lives only while editWard is non-null. If the branch leaves composition
                // the flag is forgotten, and the card comes back with the sheet closed.
                val sheet = remember { mutableStateOf(false) }
                // Remembered so the card's click handler stays stable.
                val openEdit = remember { { setSheetOpen(sheet, true) } }
                NCard(onClick = openEdit) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NIcons.Edit, null, Modifier.size(22.dp), tint = Ink.accent)
                        Spacer(Modifier.width(T.S4))
                        Text(
                            strings.get(K.adminEditTitle),
                            style = TypeScale.heading,
                            color = Ink.primary,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(NIcons.Next, null, Modifier.size(18.dp), tint = Ink.quiet)
                    }
                }
                // The details from workforce.details() are remembered inside this branch, so they
                // are fetched once per opening. Closing the sheet drops them, and the next opening
                // calls details() again.
                if (isSheetOpen(sheet)) {
                    // The details and the close handler are remembered once
                    // while the sheet is shown.
                    val adminDetails = remember { workforce.details() }
                    val closeSheet = remember { { setSheetOpen(sheet, false) } }
                    // The sheet gets the ward and employee it edits, the handler that clears the
                    // flag, and reload so that a saved change can refresh the page.
                    DetailsSheet(adminDetails, strings, editWard, employeeId, closeSheet, reload)
                }
            }

            // Shifts at the employee's ward, loaded separately.
            val shiftsWard = view.shiftsWard
            if (shiftsWard != null) {
                SectionHeader(strings.get(K.settingsHeadShifts))
                // Keyed on workforce, shiftsWard and employeeId, so moving the employee to another
                // ward builds a fresh shifts loader.
                val shiftsLoader = remember(workforce, shiftsWard, employeeId) {
                    shiftsLoader(workforce, shiftsWard, employeeId)
                }
                // Keys here are generation, shiftsWard and employeeId. A failed shifts load shows
                // its own failure block under the header while the rest of the page stays visible.
                when (val shifts = rememberLoad(strings, generation, shiftsWard, employeeId, loader = shiftsLoader)) {
                    Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 56)
                    is Load.Failed -> Failed(shifts, strings, reload)
                    is Load.Ready -> NCard {
                        // An empty list gets an explicit no-shifts line, so the card is never left
                        // blank.
                        if (shifts.value.isEmpty()) {
                            Text(strings.get(K.settingsHeadNoShifts), style = TypeScale.body, color = Ink.primary)
                        } else {
                            FlowCells(shifts.value)
                        }
                    }
                }
            }

            // Workload: each comparison's value beside its average line,
            // figures kept left-to-right.
            if (view.compares.isNotEmpty()) {
                SectionHeader(strings.get(K.workload))
                // The period caption, rendered left-to-right.
                view.period?.let { period ->
                    LtrText(
                        period,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                        modifier = Modifier.padding(bottom = T.S2),
                    )
                }
                NCard {
                    // Separators go only between rows: three comparisons give two hairlines, each
                    // with S3 space above and below, and a single comparison gives none.
                    view.compares.forEachIndexed { index, compare ->
                        if (index > 0) {
                            Spacer(Modifier.height(T.S3))
                            HairLine()
                            Spacer(Modifier.height(T.S3))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                compare.label,
                                style = TypeScale.body,
                                color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // End-aligned trailing column: the value over its average.
                            Column(horizontalAlignment = Alignment.End) {
                                LtrText(compare.value, style = TypeScale.heading, color = Ink.primary)
                                // The average line is formatted by workforce.averageLine from
                                // compare.average, and it sits in the end-aligned column under the
                                // value.
                                LtrText(
                                    workforce.averageLine(compare.average),
                                    style = TypeScale.caption,
                                    color = Ink.secondary,
                                )
                            }
                        }
                    }
                }
            }

            // Certifications, each with an expiry chip that turns to the
            // warning colour when the expiry is soon.
            if (view.certs.isNotEmpty()) {
                SectionHeader(strings.get(K.certifications))
                NCard {
                    // The same between-rows rule applies here, with the vertical spacing coming
                    // from the row padding: three certifications give two hairlines.
                    view.certs.forEachIndexed { index, cert ->
                        if (index > 0) HairLine()
                        Row(
                            modifier = Modifier.padding(vertical = T.S3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                cert.name,
                                style = TypeScale.body,
                                color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // A certification without an expiry shows no chip. When soon is true
                            // the chip takes Ink.warn, otherwise Ink.secondary.
                            cert.expires?.let { expires ->
                                StatusChip(expires, if (cert.soon) Ink.warn else Ink.secondary)
                            }
                        }
                    }
                }
            }
        }
    }
}
