/*
 * Asks the account for its Google photo and returns the resulting Answer.
 */
package net.zalledor.feature.profile

import net.zalledor.shared.profile.Account
import net.zalledor.shared.requests.Answer

internal suspend fun fetchGooglePhoto(account: Account): Answer = account.googlePhoto()
