/*
 * One coach-mark callout with its copy already resolved; region, when set, is the left, top,
 * right and bottom fractions of the target that the mark covers.
 */
package net.zalledor.shared.store

data class CoachStep(
    /** The anchor id of the on-screen element the step points at. */
    val target: String,
    val title: String,
    val body: String,
    val gesture: CoachGesture?,
    val gestureWord: String?,
    val gestureLabel: String?,
    val region: List<Float>?,
)
