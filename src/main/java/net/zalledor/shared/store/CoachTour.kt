/*
 * An ordered set of coach-mark steps; its version string is its id, so a changed tour gets a new
 * version and shows again.
 */
package net.zalledor.shared.store

data class CoachTour(
    val version: String,
    val steps: List<CoachStep>,
) {
    /** The id a tour is remembered by once seen. */
    val id: String get() = version
}
