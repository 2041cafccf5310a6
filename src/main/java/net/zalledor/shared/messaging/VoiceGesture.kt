/*
 * Converts the finger's timing and movement during hold-to-record into live progress and a final
 * outcome. drag maps offsets to two fractions from 0 to 1 held in Drag, where a full cancel
 * overrides lock. release picks Send, TooShort or Lock from the clip length and the hold time.
 */
package net.zalledor.shared.messaging

import kotlin.ranges.coerceIn

/** Thresholds of the hold-to-record voice gesture: sliding towards the start of the
 *  reading order cancels, sliding up locks. */
internal object VoiceGesture {
    /** Hold threshold in milliseconds. */
    const val HOLD_MS = 250L
    /** A held press at least this long with a too-short clip counts as too short rather than a tap. */
    const val TAP_MS = 450L
    /**
     * Distances in dp the finger must travel for cancel and lock to reach 1.
     */
    const val CANCEL_DP = 96f
    const val LOCK_DP = 72f

    /**
     * Resolve a finished press: a clip of at least a second is sent; a short non-empty
     * clip from a press held at least [TAP_MS] is too short; anything else locks.
     */
    fun release(lengthMs: Long, heldMs: Long): Release = when {
        // For example, an 800 ms clip held 500 ms is TooShort; held 300 ms, or with an empty clip,
        // the result is Lock.
        lengthMs >= 1000 -> Release.Send
        lengthMs != 0L && heldMs >= TAP_MS -> Release.TooShort
        else -> Release.Lock
    }

    /** [rtl] mirrors the horizontal axis so "towards the start of the reading order" stays the cancel direction.
     * A value of 1 means the gesture has reached its threshold. */
    fun drag(dx: Float, dy: Float, rtl: Boolean): Drag {
        // Left to right, dx = -48 gives fromStart 48 and cancel 0.5; dy = -72 gives lock 1.
        val fromStart = if (rtl) dx else -dx
        return Drag(
            (fromStart / CANCEL_DP).coerceIn(0f, 1f),
            // Negative dy = finger moving up; only upward movement progresses the lock.
            (-dy / LOCK_DP).coerceIn(0f, 1f),
        )
    }

    /** Progress toward each release action while the finger is down. Cancel reaching
     * its threshold is terminal. */
    data class Drag(val cancel: Float, val lock: Float) {
        val cancelled: Boolean get() = cancel >= 1f
        /**
         * If both fractions reach 1, only cancelled is true.
         */
        val locked: Boolean get() = !cancelled && lock >= 1f
    }

    enum class Release { Send, Lock, TooShort }

    const val LIVE_BARS = 36
}
