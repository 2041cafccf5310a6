/*
 * Ends one device session by its id and returns the account's Answer unchanged.
 */
package net.zalledor.feature.profile

import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.DeviceSession
import net.zalledor.shared.requests.Answer

internal suspend fun endDeviceSession(account: Account, session: DeviceSession): Answer =
    account.endSession(session.id)
