/*
 * Fetches admin options by suspending on a single call to the given accounts.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.AdminOptions

internal suspend fun loadAdminOptions(accounts: AdminAccounts): AdminOptions =
    accounts.options()
