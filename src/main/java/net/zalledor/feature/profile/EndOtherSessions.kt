/*
 * Delegates to the account's endOthers and returns its Answer as is.
 */
package net.zalledor.feature.profile

import net.zalledor.shared.profile.Account
import net.zalledor.shared.requests.Answer

internal suspend fun endOtherSessions(account: Account): Answer =
    account.endOthers()
