package net.zalledor.feature.requests

import net.zalledor.shared.requests.Availability
import net.zalledor.shared.requests.AvailabilityView

/** Loads the current availability view. */
suspend fun loadAvailability(availability: Availability): AvailabilityView =
    availability.load()
