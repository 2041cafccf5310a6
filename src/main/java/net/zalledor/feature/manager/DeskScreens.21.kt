/*
 * Renders and submits a form for recording a competency against a unit: a certificate with issue
 * and expiry dates when primary is true, otherwise a skill with a level from 1 to 5. The caller
 * owns every piece of form state as MutableState holders, so the composable reads and writes them
 * directly, and saveCompetency reads the same holders to validate and send one
 * Manage.recordCompetency call on the supplied scope. The catalogue of choices is loaded through
 * rememberLoad, and bumping the registry counter reloads it. Date buttons only record which date
 * is being picked in dateTarget; no date value is written here.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage

/**
 * Thin readers and writers over single state holders; each reads or replaces .value directly and
 * checks nothing.
 */
internal fun competencyDate(state: MutableState<LocalDate?>) = state.value
internal fun isNoExpiry(state: MutableState<Boolean>) = state.value
private fun setNoExpiry(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun competencyReason(state: MutableState<String>) = state.value
private fun isSubmitAttempted(state: MutableState<Boolean>) = state.value
private fun setSubmitAttempted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isBusy(state: MutableState<Boolean>) = state.value
private fun isAddingType(state: MutableState<Boolean>) = state.value
private fun setAddingType(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun competencyName(state: MutableState<String>) = state.value
