/*
 * Asks the account to remove its photo and returns the resulting Answer.
 */
package net.zalledor.feature.profile

import net.zalledor.shared.profile.Account
import net.zalledor.shared.requests.Answer

internal suspend fun dropPhoto(account: Account): Answer = account.removePhoto()
