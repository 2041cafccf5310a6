/*
 * Turns a backend refusal code for a disabled account act into localized text by picking a string
 * key, then reading it from the given Strings.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** Map a backend `why` code to a localized string. Unknown codes fall back to the generic error. */
public fun adminWhy(s: Strings, code: String): String {
  // Codes match exactly and case-sensitively, so any unlisted spelling gets the generic error key.
  val key = when (code) {
    "ROLE_NOT_MANAGEABLE" -> K.adminWhyRoleNotManageable
    "NO_PROFILE" -> K.adminWhyNoProfile
    "EMPLOYEE_NOT_ACTIVE" -> K.adminWhyNotActive
    "SELF" -> K.adminWhySelf
    "LAST_PLATFORM_ADMIN" -> K.adminWhyLastAdmin
    "NOT_VERIFIED" -> K.adminWhyNotVerified
    "ALREADY_CLOSED" -> K.adminWhyAlreadyClosed
    "POSTING_AMBIGUOUS" -> K.adminWhyPosting
    else -> K.errorGeneric
  }
  return s[key]
}
