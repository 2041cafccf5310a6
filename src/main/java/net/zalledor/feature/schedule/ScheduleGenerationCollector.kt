package net.zalledor.feature.schedule

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

// Increments the generation counter on each emitted refresh event.
internal fun generationCollector(generation: MutableIntState) =
    FlowCollector<Int> { _ -> generation.intValue++ }
