package net.zalledor.shared.manager

import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Renders a manager-surface [Failure.Domain] for the user by its wire
 * [code][Failure.Domain.code]. A code with no translation falls back to the
 * server text.
 */
fun adminFailureText(s: Strings, f: Failure.Domain): String = when (f.code) {
    "DEPARTMENT_HAS_HEAD" -> s.fill(
        K.adminErrHasHead,
        "head" to (
            t(f.details, "head_name_en")
                ?: t(f.details, "head_name_ar")
                ?: ""
        ),
    )
    "EMPLOYEE_NUMBER_TAKEN" -> s.get(K.adminErrEmployeeTaken)
    "DEPARTMENT_NOT_AVAILABLE" -> s.get(K.adminErrDepartmentSoon)
    "NO_PROFILE" -> s.get(K.adminWhyNoProfile)
    "SAME_ROLE" -> s.get(K.adminErrSameRole)
    "SAME_DEPARTMENT" -> s.get(K.adminErrSameDepartment)
    "JOB_NOT_AVAILABLE" -> s.get(K.adminErrJobSoon)
    "ROLE_NOT_MANAGEABLE" -> s.get(K.adminWhyRoleNotManageable)
    "EMPLOYEE_NOT_ACTIVE" -> s.get(K.adminWhyNotActive)
    "SELF" -> s.get(K.adminWhySelf)
    "LAST_PLATFORM_ADMIN" -> s.get(K.adminWhyLastAdmin)
    "ACCOUNT_EMAIL_IN_HOSPITAL" -> s.get(K.adminErrEmailInUse)
    "NOT_VERIFIED" -> s.get(K.adminWhyNotVerified)
    "ACCOUNT_EMAIL_IN_NETWORK" -> s.get(K.adminErrEmailInUse)
    "PROFILE_NEEDS_DETAILS" -> s.get(K.adminErrProfileNeeds)
    "NOTHING_TO_CHANGE" -> s.get(K.adminEditNothing)
    "ALREADY_CLOSED" -> s.get(K.adminWhyAlreadyClosed)
    "POSTING_AMBIGUOUS" -> s.get(K.adminWhyPosting)
    "CIVIL_NUMBER_TAKEN" -> s.get(K.profileCivilNumberTaken)
    else -> f.serverMessage
}
