/*
 * Remembers per user which coach tours were seen, in the SecureStore, and picks the steps of a
 * tour whose targets are on screen.
 */
package net.zalledor.shared.store

/** Seen-state of the coach tours, kept per employee on this device. */
class CoachMarks(private val store: SecureStore) {
    fun seen(employeeId: String, tourId: String): Boolean = store.read(key(employeeId, tourId)) != null

    fun markSeen(employeeId: String, tourId: String) = store.write(key(employeeId, tourId), "1")

    /** The steps of [tour] whose target [onScreen] reports, in tour order. */
    fun present(tour: CoachTour, onScreen: (String) -> Boolean): List<CoachStep> =
        tour.steps.filter { onScreen(it.target) }

    private fun key(employeeId: String, tourId: String) = "coach.$employeeId.$tourId"
}
