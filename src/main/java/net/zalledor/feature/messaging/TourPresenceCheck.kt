package net.zalledor.feature.messaging

import net.zalledor.shared.store.CoachStep
import net.zalledor.shared.store.CoachTour

/** Whether no tour with its steps is present. */
internal fun isTourMissing(pair: Pair<CoachTour, List<CoachStep>>?) = pair == null
