/*
 * Holds a queue of coach tours and shows at most one at a time through Compose state, so UI that
 * reads showing redraws when it changes. offer drops tours already seen, shown or queued;
 * startNext pops tours until one has a step whose target is in targets; end marks the tour seen
 * and moves on. CoachHost shows the current tour's steps one after another, each beside its target.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.store.CoachStep
import net.zalledor.shared.store.CoachTour
import net.zalledor.shared.store.CoachTours

/**
 * Queues and presents coach-mark tours one at a time. A tour shows only the steps whose
 * targets are currently on-screen; a tour with no such step is skipped. Ending a tour marks
 * it seen and moves on to the next queued tour.
 */
class CoachRunner(private val m: Messaging) {

    /** Live registry of on-screen coach targets. */
    val targets = CoachTargets()

    val tours = CoachTours(m.s)

    /**
     * Pairs the tour with only its visible steps; null means nothing is shown.
     */
    internal var showing: Pair<CoachTour, List<CoachStep>>? by mutableStateOf(null)

    private val queue = ArrayDeque<CoachTour>()

    /** Queue a tour (deduplicated by id); presents when nothing is showing. */
    fun offer(tour: CoachTour) {
        // Without a coach or a signed-in user the tour is dropped, not queued.
        val coach = m.coach ?: return
        val me = m.me ?: return
        if (coach.seen(me, tour.id)) return
        if (showing?.first?.id == tour.id) return
        if (queue.any { it.id == tour.id }) return
        queue.addLast(tour)
        if (showing == null) startNext()
    }

    private fun startNext() {
        val coach = m.coach ?: return
        // A tour with no visible step is dropped here but not marked seen, so a later offer can
        // queue it again.
        while (queue.isNotEmpty()) {
            val tour = queue.removeFirst()
            val visible = coach.present(tour) { targets.has(it) }
            if (visible.isNotEmpty()) {
                showing = tour to visible
                return
            }
            // every step off-screen; try the next tour
        }
    }

    /** End the current tour: mark it seen (when signed in), then show the next tour. */
    internal fun end() {
        val (tour, _) = showing ?: return
        val me = m.me
        if (me != null) m.coach?.markSeen(me, tour.id)
        showing = null
        startNext()
    }
}

/** The runner's current tour, one step at a time under its target: Next, Skip, and Got it on the last. */
@Composable
fun CoachHost(runner: CoachRunner) {
    val (tour, steps) = runner.showing ?: return
    var at by remember(tour.id) { mutableIntStateOf(0) }
    val step = steps.getOrNull(at) ?: return
    val rect = runner.targets.rects[step.target]
    Popup(offset = IntOffset(rect?.left?.toInt() ?: 0, rect?.bottom?.toInt() ?: 0)) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(T.r))
                .background(MaterialTheme.colorScheme.surfaceVariant).padding(T.s4),
        ) {
            Text(step.title, style = TypeScale.label, color = Ink.primary)
            Text(step.body, style = TypeScale.caption, color = Ink.secondary)
            step.gestureWord?.let { Text(it, style = TypeScale.caption, color = Ink.accent) }
            Row {
                if (at < steps.lastIndex) TextButton(onClick = { runner.end() }) { Text(runner.tours.skip) }
                TextButton(onClick = { if (at < steps.lastIndex) at++ else runner.end() }) {
                    Text(if (at < steps.lastIndex) runner.tours.next else runner.tours.done)
                }
            }
        }
    }
}
