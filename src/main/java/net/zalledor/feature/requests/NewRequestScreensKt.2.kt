/*
 * Provides the new-request screen's submit helper and two bottom-sheet bodies. submitNewRequest
 * raises the shared loading flag and then passes every piece of screen state, including that flag,
 * to submitRequest inside a coroutine. RequestTypeSheet reads the type list from the form context
 * and writes the chosen id into selectedType, which also decides where its check mark appears.
 * DocumentPreviewSheet only wraps DocumentPreview so it can be placed in a column-scoped sheet.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm

// Marks the form as submitting and hands the actual submission to a coroutine.
private fun submitNewRequest(
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  isEdit: Boolean,
  form: RequestForm,
  context: FormContext,
  tokens: Pair<*, *>,
  documents: MutableState<*>,
  engine: MutableState<*>,
  queue: MutableState<*>,
  clock: MutableState<*>,
  selected: MutableState<*>,
  toaster: Toaster,
  reloadCache: () -> Unit,
  details: MutableState<*>,
  draftCache: MutableState<*>,
  savings: MutableState<*>,
  doneRef: MutableState<*>,
  typeSheet: MutableState<*>,
  errors: MutableState<*>,
  lines: MutableState<*>,
) {
  // The flag is set synchronously, before the coroutine starts, so it is already true before any
  // suspension inside submitRequest; the same state is passed as submitRequest's last argument.
  loading.value = true
  scope.launch {
    submitRequest(isEdit, form, context, tokens, documents, engine, queue, clock, selected, toaster, reloadCache, details, draftCache, savings, doneRef, typeSheet, errors, lines, loading)
  }
}

// Sheet content listing the request types; picking one selects it and closes the sheet.
@Composable
private fun ColumnScope.RequestTypeSheet(
    context: MutableState<FormContext?>,
    selectedType: MutableState<String>,
    typeSheetOpen: MutableState<Boolean>,
) {
    Column(
      modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8),
    ) {
        // A null context or null type list renders an empty column. The index check puts a
        // hairline only between rows, so three types give two separators.
        context.value?.types?.forEachIndexed { index, choice ->
            if (index > 0) {
                HairLine()
            }
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable {
                    // The id is written before the sheet closes; the check-mark test below
                    // compares against this same value.
                    selectedType.value = choice.id
                    typeSheetOpen.value = false
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = choice.label, color = Ink.primary, style = TypeScale.label)
                    // The secondary caption line appears only for types whose sub is non-null.
                    choice.sub?.let { sub ->
                        Text(text = sub, color = Ink.warn, style = TypeScale.caption)
                    }
                }
                // Only the row whose id equals the current selection gets the check; if the
                // selection matches no listed id, no row is marked.
                if (selectedType.value == choice.id) {
                    Icon(NIcons.check, contentDescription = null, tint = Ink.accent)
                }
            }
        }
    }
}

/**
 * Renders the given document through DocumentPreview with the supplied strings and adds no layout
 * of its own.
 */
@Composable
private fun ColumnScope.DocumentPreviewSheet(
    document: Document,
    strings: Strings,
) {
    DocumentPreview(document, strings)
}
