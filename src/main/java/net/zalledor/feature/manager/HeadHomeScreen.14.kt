/*
 * Private helpers for the manager home screen either put a new value into a Compose state object
 * that the caller owns, or pass a route string to a navigation callback. Each setter is one plain
 * assignment, so composables that read that state recompose with the new value. Nothing is read
 * back or checked here.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.ShortView
import net.zalledor.shared.manager.StaffLeaveView
import net.zalledor.shared.manager.UrgentView

/**
 * The route ends with the string form of view.id as its last path segment, so id 42 gives
 * "/m/request/leave/42". The callback decides how to navigate.
 */
private fun openLeaveRequest(navigate: (String) -> Unit, view: StaffLeaveView) {
    navigate("/m/request/leave/${view.id}")
}

private fun setDutyMemberState(state: MutableState<DutyMember>, member: DutyMember) {
    state.value = member
}

/**
 * intValue writes the primitive Int directly, so MutableIntState does not box it.
 */
private fun setHomeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * A null value is stored like any other value and clears the state.
 */
private fun setNullableIntState(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setShortViewState(state: MutableState<ShortView>, view: ShortView) {
    state.value = view
}

private fun setStaffLeaveIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStringSetState(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubstituteIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setUrgentViewState(state: MutableState<UrgentView>, view: UrgentView) {
    state.value = view
}
