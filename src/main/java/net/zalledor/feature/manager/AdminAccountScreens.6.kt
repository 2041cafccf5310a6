/*
 * Shows the account filter sheet for the admin screens, built from filter options fetched through
 * AdminAccounts. The retry counter and the query being edited live in state objects passed in by
 * the caller, so they outlive this composable. Each option group writes its choice back into the
 * query with copy. Nothing reaches the caller until the apply button hands over the current query.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.shared.admin.AccountQuery
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Body of the filter sheet: loads the filter options, then shows the option groups
// for hospital, department, job and state, and the apply button.
@Composable
private fun FilterSheetContent(
    strings: Strings,
    accounts: AdminAccounts,
    onApply: (AccountQuery) -> Unit,
    retryState: MutableIntState,
    queryState: MutableState<AccountQuery>,
) {
    var retry by retryState
    // The retry value is an argument here, so incrementing it in the failure callback gives
    // rememberLoad a new value to react to.
    val load = rememberLoad(strings, retry) { accounts.filterOptions() }
    var query by queryState
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s6),
    ) {
        // Binding load to value lets the smart casts to Failed and Ready expose their fields.
        when (val value = load) {
            is Load.Failed ->
                Failed(value, strings) {
                    retry++
                }
            Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 56)
            is Load.Ready -> {
                val options = value.value
                OptionGroup(
                    strings.get(K.adminHospital),
                    strings.get(K.adminFilterAny),
                    query.hospital,
                    options.hospitals.map { it.id to it.name },
                ) {
                    query = query.copy(hospital = it)
                }
                // The department choice is only offered once a known hospital is selected.
                val selectedHospital = options.hospitals.firstOrNull { it.id == query.hospital }
                // A null hospital, or an id that is not among the loaded hospitals, hides the
                // department group entirely.
                if (selectedHospital != null) {
                    OptionGroup(
                        strings.get(K.adminDepartment),
                        strings.get(K.adminFilterAny),
                        query.department,
                        selectedHospital.wards.map { it.id to it.name },
                    ) {
                        query = query.copy(department = it)
                    }
                }
                OptionGroup(
                    strings.get(K.adminJob),
                    strings.get(K.adminFilterAny),
                    query.job,
                    options.jobs.map { it.code to it.name },
                ) {
                    query = query.copy(job = it)
                }
                // In the query, state uses an empty string to mean no filter, so it is passed here
                // as null to mark the "all" entry as selected.
                OptionGroup(
                    strings.get(K.adminFilterState),
                    strings.get(K.adminStateAll),
                    query.state.ifEmpty { null },
                    accounts.filterStates,
                ) {
                    // Picking the "all" entry yields null, which is stored back as the empty
                    // string, so "" becomes null and returns to "".
                    query = query.copy(state = it ?: "")
                }
                // Edits only change queryState; the caller sees them when this button passes the
                // query as it stands at the click.
                PrimaryButton(strings.get(K.adminFilterApply), false, onClick = { onApply(query) })
            }
        }
    }
}
